/*
 * Wraps the JVM's default X509 trust manager and forwards every certificate check and issuer query
 * to it, so certificates are accepted or rejected exactly as the platform would. The companion's
 * apply returns it as a one-element TrustManager array, the shape SSLContext.init takes.
 */
package codebook.runtime.io
import javax.net.ssl.{TrustManager, TrustManagerFactory, X509TrustManager}
import java.security.KeyStore
import java.security.cert.X509Certificate

class NullX509TrustManager extends X509TrustManager {
  /**
   * Built on first use. If the factory offers no X509TrustManager, that first call throws
   * IllegalStateException.
   */
  private lazy val platformTrustManager: X509TrustManager = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // A null KeyStore makes the factory load the platform's default trust store.
    factory.init(null: KeyStore)
    factory.getTrustManagers.collectFirst { case tm: X509TrustManager => tm }
      .getOrElse(throw new IllegalStateException("No X509TrustManager available"))
  }

  override def getAcceptedIssuers(): Array[X509Certificate] = platformTrustManager.getAcceptedIssuers
  override def checkClientTrusted(x509Certificates: Array[X509Certificate], s: String): Unit =
    platformTrustManager.checkClientTrusted(x509Certificates, s)
  override def checkServerTrusted(x509Certificates: Array[X509Certificate], s: String): Unit =
    platformTrustManager.checkServerTrusted(x509Certificates, s)
}

object NullX509TrustManager{
  def apply() = Array[TrustManager] (new NullX509TrustManager())
}
