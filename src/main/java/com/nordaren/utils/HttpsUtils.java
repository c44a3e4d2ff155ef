/*
 * Posts a form body over HTTPS and returns the response text, or null on any failure. Before each
 * https request, postFormWithTimeout calls setHttpsUrlConnectionTrust. That call replaces the
 * process-wide default socket factory and hostname verifier of HttpsURLConnection, so every later
 * connection in the JVM uses them. Both replacements delegate to the platform defaults: the trust
 * manager loads the default trust store, and the verifier captures the default verifier when its
 * class is first loaded. Errors are printed and logged through Logger2 rather than thrown.
 */
package com.nordaren.utils;

import com.nordaren.utils.log.Logger2;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils
{

	public static String postForm(String serverUrl, String data)
	{
		// 6000 ms total, split by postFormWithTimeout into 3000 ms to connect and 3000 ms to read.
		return postFormWithTimeout(serverUrl, data, 6 * 1000);
	}

	/**
	 * readLine drops line terminators and the lines are joined with nothing between them, so a
	 * body "a\nb" comes back as "ab". A null serverUrl throws at startsWith, before the try block.
	 */
	public static String postFormWithTimeout(String serverUrl, String data, int timeoutInMillis)
	{
		String ret = null;
		HttpsURLConnection httpConnection = null;
		PrintWriter postWriter = null;
		BufferedReader hin = null;

		if(serverUrl.startsWith("https")){
			Logger2.log("HttpsTrust","===setHttpsUrlConnectionTrust==");
			setHttpsUrlConnectionTrust();
		}

		try
		{
			URL httpUrl = new URL(serverUrl);
			httpConnection = (HttpsURLConnection) httpUrl.openConnection();
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			// Each phase gets half the budget, e.g. 6000 becomes 3000. An input of 1 gives 0,
			// which URLConnection treats as no timeout.
			httpConnection.setConnectTimeout(timeoutInMillis / 2);
			httpConnection.setReadTimeout(timeoutInMillis / 2);
			httpConnection.setRequestMethod("POST");
			// Opening the output stream already connects, so the connect call that follows has no
			// further effect. PrintWriter encodes with the platform default charset.
			postWriter = new PrintWriter(httpConnection.getOutputStream());
			postWriter.print(data); // 发送表单
			postWriter.flush();
			postWriter.close();

			httpConnection.connect();
			DataInputStream instr = new DataInputStream(httpConnection.getInputStream());
			// Only 200 is read; any other status, including other 2xx codes, leaves ret null.
			if (httpConnection.getResponseCode() == 200)
			{
				hin = new BufferedReader(new InputStreamReader(instr));
				StringBuffer strBuf = new StringBuffer("");
				String nextLine = "";
				while ((nextLine = hin.readLine()) != null)
				{
					strBuf.append(nextLine);
				}
				hin.close();
				ret = strBuf.toString();
			}
			else
			{
				Logger2.log("HttpsTrust","ResponseCode err:"+httpConnection.getResponseCode());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger2.log("HttpsTrust","ResponseCode Exception:"+ex.getMessage());
		}
		finally
		{
			if (hin != null)
			{
				try
				{
					hin.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			} // free stream
			if (postWriter != null)
			{
				try
				{
					postWriter.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}

		return ret;
	}

	/**
	 * Returns true even when the SSL context fails; in that case only the hostname verifier is
	 * replaced. The new defaults apply only to connections created afterwards.
	 */
	public static boolean setHttpsUrlConnectionTrust()
	{
		TrustManager[] trustManagers = new TrustManager[] { new SystemX509TrustManager() };
		HostnameVerifier hostnameVerifier = new SystemHostnameVerifier();
		SSLSocketFactory trustSSLSocketFactory = null;
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			trustSSLSocketFactory = sc.getSocketFactory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (trustSSLSocketFactory != null)
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(trustSSLSocketFactory);
		}
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		return true;
	}

	public static class SystemHostnameVerifier implements HostnameVerifier
	{
		// the default verifier as it was before this class was first used
		private static final HostnameVerifier SYSTEM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		public boolean verify(String hostname, SSLSession session)
		{
			return SYSTEM_VERIFIER.verify(hostname, session);
		}
	}

	public static class SystemX509TrustManager implements X509TrustManager
	{
		/**
		 * Loaded for each instance. If it is null, both checks throw CertificateException, so
		 * every handshake using this manager fails.
		 */
		private final X509TrustManager systemManager = loadSystemManager();

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
		{
			if (systemManager == null)
			{
				throw new CertificateException("No system trust manager");
			}
			systemManager.checkClientTrusted(certs, authType);
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
		{
			if (systemManager == null)
			{
				throw new CertificateException("No system trust manager");
			}
			systemManager.checkServerTrusted(certs, authType);
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return systemManager != null ? systemManager.getAcceptedIssuers() : new X509Certificate[0];
		}

		// the platform's trust manager backed by the default key store
		private static X509TrustManager loadSystemManager()
		{
			try
			{
				// A null KeyStore makes the factory use the platform default trust store. The
				// first X509 manager found is returned, and null is returned if there is none or
				// an exception occurs.
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
					{
						return (X509TrustManager) manager;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
}
