/*
 * Sends POST requests to the address from Url() with the headers and params held by the AltWeb
 * base, and returns the reply either directly or through a ResponseListener. Byte payloads go out
 * as a chunked octet stream and their replies are decrypted with EncUtil; the listener variant
 * also gunzips the decrypted bytes, while PostEntity reads the reply as plain text. Each attempt
 * builds a fresh client from getNewHttpClient, and the listener variants run on a thread from
 * ThreadTimer. On HTTP status errors, protocol errors or failed host lookups an attempt is retried
 * after an 11 second pause, up to five times.
 */
package com.belvivan.framework;

import android.content.Context;

import com.belvivan.belvivan.util.EncUtil;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class EncWeb extends AltWeb {
	
	private byte[] aesKey;

	public EncWeb(Context context) {
		super(context);
	}

	public void setAESKey(byte[] aesData) {
		aesKey = aesData;
	}

	public byte[] getAESKey() {
		return aesKey;
	}
	
	/**
	 * Blocks the calling thread for the whole exchange, including the retry sleeps, so a host that
	 * never resolves holds the caller for at least 55 seconds of sleep (5 × 11000 ms) before null
	 * comes back.
	 */
	@SuppressWarnings("unused")
	public String PostReturnBytesNoThread(final byte[] bytes) {
		int iRetry = 5;
		return this.postWithRetries(bytes, iRetry);
	}
	
	public String postWithRetries(final byte[] bytes, int iRetry) {
		// A negative DNS cache TTL of 0 stops failed lookups from being cached, so a retry after
		// UnknownHostException asks the resolver again instead of failing from the cache; the
		// setting is process-wide and is applied again on every attempt.
		Security.setProperty("networkaddress.cache.negative.ttl" , "0");
		
		// Stays null unless a reply is decrypted, so the caller gets null after the retries run
		// out or on any other failure.
		String rspMsg = null;
		
		HttpClient client = getNewHttpClient();
		HttpPost post = new HttpPost(Url());
		
		// If we have headers, add them
		if (getHeaders().size() > 0) {
			Iterator<String> keysIterator = getHeaders().keySet().iterator();
			String key;
			while (keysIterator.hasNext()) {
				key = keysIterator.next();
				post.addHeader(key, getHeaders().get(key));
			}
		}
		
		// If we have a parameter list, add it
		if (getParams() != null) {
			post.setParams(getParams());
		}
		
		try {			
			// Length -1 marks the content length as unknown; with setChunked(true) the body goes
			// out with chunked transfer encoding rather than a Content-Length header.
			InputStreamEntity ise = new InputStreamEntity(new ByteArrayInputStream(bytes), -1);
			ise.setContentType("binary/octet-stream");
			ise.setChunked(true);
			post.setEntity(ise);
			
			HttpResponse httpResponse = client.execute(post);
			// The status code is not checked here: whatever body comes back goes to
			// EncUtil.decryptResponseData, and the bytes become a String in the platform default
			// charset, with no gunzip step or size check as in PostReturnBytes.
			rspMsg = new String(EncUtil.decryptResponseData(getContext(), httpResponse.getEntity().getContent()));
		} catch (HttpResponseException ex) {
			// Catch order matters: HttpResponseException subclasses ClientProtocolException, and
			// it and UnknownHostException are both IOExceptions, so these three must come first to
			// be retried; any other exception is only printed and ends the call with null.
			// Starting from 5, attempts run with iRetry 5, 4, 3, 2, 1, 0, at most six in all, and
			// the one at 0 prints instead of recursing.
			if (iRetry > 0) {
				--iRetry;
				// Frees this attempt's client before the sleep; the finally block calls
				// shutdownConnection on the same client again once the nested attempt returns.
				shutdownConnection(client);
				try {
					Thread.sleep(11000);
				} catch (InterruptedException intEx) {
					intEx.printStackTrace();
				}
				// The nested call builds its own client and post, so headers and params are read
				// again.
				rspMsg = postWithRetries(bytes, iRetry);
			} else {
				ex.printStackTrace();
			}
		} catch (ClientProtocolException ex) {
			if (iRetry > 0) {
				--iRetry;
				shutdownConnection(client);
				try {
					Thread.sleep(11000);
				} catch (InterruptedException intEx) {
					intEx.printStackTrace();
				}
				rspMsg = postWithRetries(bytes, iRetry);
			} else {
				ex.printStackTrace();
			}
		} catch (UnknownHostException ex) {
			if (iRetry > 0) {
				--iRetry;
				shutdownConnection(client);
				try {
					Thread.sleep(11000);
				} catch (InterruptedException intEx) {
					intEx.printStackTrace();
				}
				rspMsg = postWithRetries(bytes, iRetry);
			} else {
				ex.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			shutdownConnection(client);
		}
		
		return rspMsg;
	}

	/**
	 * Returns at once; the exchange runs on a ThreadTimer thread and its outcome arrives only
	 * through listener.Response or listener.GotError. With postOnUi set, those calls are wrapped
	 * in a Runnable and given to post instead of being made on the worker thread.
	 */
	public void PostReturnBytes(final byte[] bytes, final ResponseListener listener, final boolean postOnUi) {
		ThreadTimer.runOneTimeThread(new Runnable() {
			// Retries recurse rather than loop, so each attempt has its own client and catch
			// blocks; iRetry is a parameter copy, so decrementing it affects only the attempts
			// nested below this one.
			private void runWithRetries(int iRetry) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				
				HttpClient client = getNewHttpClient();
				HttpPost post = new HttpPost(Url());
				
				// If we have headers, add them
				if (getHeaders().size() > 0) {
					Iterator<String> keysIterator = getHeaders().keySet().iterator();
					String key;
					while (keysIterator.hasNext()) {
						key = keysIterator.next();
						post.addHeader(key, getHeaders().get(key));
					}
				}
				
				// If we have a parameter list, add it
				if (getParams() != null) {
					post.setParams(getParams());
				}
				
				try {			
					InputStreamEntity ise = new InputStreamEntity(new ByteArrayInputStream(bytes), -1);
					ise.setContentType("binary/octet-stream");
					ise.setChunked(true);
					post.setEntity(ise);					
					
					HttpResponse httpResponse = client.execute(post);
					// A status of 300 or above becomes an HttpResponseException so it takes the
					// retrying branch below; for example, a server that keeps answering 503 is
					// retried five times and then reported with message 1203.
					if (httpResponse.getStatusLine().getStatusCode() >= 300) {
						throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
					}
					InputStream is = httpResponse.getEntity().getContent();
					
					byte[] decryptedBin = EncUtil.decryptResponseData(getContext(), is);
					// 10485760 is 10 × 1024 × 1024 bytes. A null, empty or larger result becomes
					// an IOException, which the IOException branch reports with message 1202 and
					// does not retry.
					if (decryptedBin == null || decryptedBin.length > 10485760 || decryptedBin.length == 0) {
						throw new IOException("Unexpected response, please try again.");
					} else {
						// The decrypted payload is gzip-compressed
						GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(decryptedBin));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						IOUtils.copy(gzis, baos);
						gzis.close();
						baos.close();
						System.gc();
						
						// Decoded with the platform default charset; rspMsg is final so the
						// anonymous Runnable below can capture it.
						final String rspMsg = new String(baos.toByteArray());
						if (postOnUi) {
							post(new Runnable() {
								@Override
								public void run() {
									listener.Response(rspMsg);
								}
							});
						} else {
							listener.Response(rspMsg);
						}
					}
				} catch (HttpResponseException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							// Copied to a final local so the anonymous Runnable can capture the
							// exception.
							final HttpResponseException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1203, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1203, null), ex.getMessage());
						}
					}
				} catch (ClientProtocolException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							final ClientProtocolException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1201, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1201, null), ex.getMessage());
						}
					}
				} catch (UnknownHostException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							final UnknownHostException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1203, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1203, null), ex.getMessage());
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					if (postOnUi) {
						final IOException fex = ex;
						post(new Runnable() {
							@Override
							public void run() {
								listener.GotError(ErrorMessages.formatMessage(1202, null), fex.getMessage());
							}
						});
					} else {
						listener.GotError(ErrorMessages.formatMessage(1202, null), ex.getMessage());
					}
				}  catch (Exception ex) {
					ex.printStackTrace();
					
					if (postOnUi) {
						final Exception fex = ex;
						post(new Runnable() {
							@Override
							public void run() {
								listener.GotError("General exception caught.", fex.getMessage());
							}
						});
					} else {
						listener.GotError("General exception caught.", ex.getMessage());
					}
				} finally {
					shutdownConnection(client);
				}
			}
			
			@Override
			public void run() {
				int iRetry = 5;
				runWithRetries(iRetry);
			}
		});
	}
	
	@Override
	public void PostEntity(final HttpEntity entity, final ResponseListener listener, final boolean postOnUi) {
		ThreadTimer.runOneTimeThread(new Runnable() {
			private void runWithRetries(int iRetry) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				
				HttpClient client = getNewHttpClient();
				HttpPost post = new HttpPost(Url());
				
				// If we have headers, add them
				Map<String, String> allHeaders = getHeaders();
				if (allHeaders.size() > 0) {
					Iterator<String> keysIterator = allHeaders.keySet().iterator();
					String key;
					while (keysIterator.hasNext()) {
						key = keysIterator.next();
						post.addHeader(key, allHeaders.get(key));
					}
				}				
				// If we have a parameter list, add it
				HttpParams params = getParams();
				if (params != null) {
					post.setParams(params);
				}
				
				try {			
					post.setEntity(entity);
					// BasicResponseHandler throws HttpResponseException for statuses of 300 and
					// above and otherwise returns the body as a String, so error statuses reach
					// the retrying branch without an explicit check; the reply is used as text
					// with no decryption or gunzip.
					String rspMsg = client.execute(post, new BasicResponseHandler());
					
					if (postOnUi) {
						final String response = rspMsg;
						post(new Runnable() {
							@Override
							public void run() {
								listener.Response(response);
							}
						});
					} else {
						listener.Response(rspMsg);
					}
				} catch (HttpResponseException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							final HttpResponseException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1203, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1203, null), ex.getMessage());
						}
					}
				} catch (ClientProtocolException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							final ClientProtocolException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1201, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1201, null), ex.getMessage());
						}
					}
				} catch (UnknownHostException ex) {
					if (iRetry > 0) {
						--iRetry;
						shutdownConnection(client);
						try {
							Thread.sleep(11000);
						} catch (InterruptedException intEx) {
							intEx.printStackTrace();
						}
						runWithRetries(iRetry);
					} else {
						ex.printStackTrace();
						if (postOnUi) {
							final UnknownHostException fex = ex;
							post(new Runnable() {
								@Override
								public void run() {
									listener.GotError(ErrorMessages.formatMessage(1203, null), fex.getMessage());
								}
							});
						} else {
							listener.GotError(ErrorMessages.formatMessage(1203, null), ex.getMessage());
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					if (postOnUi) {
						final IOException fex = ex;
						post(new Runnable() {
							@Override
							public void run() {
								listener.GotError(ErrorMessages.formatMessage(1202, null), fex.getMessage());
							}
						});
					} else {
						listener.GotError(ErrorMessages.formatMessage(1202, null), ex.getMessage());
					}
				}  catch (Exception ex) {
					ex.printStackTrace();
					
					if (postOnUi) {
						final Exception fex = ex;
						post(new Runnable() {
							@Override
							public void run() {
								listener.GotError("General exception caught.", fex.getMessage());
							}
						});
					} else {
						listener.GotError("General exception caught.", ex.getMessage());
					}
				} finally {
					shutdownConnection(client);
				}
			}
			
			@Override
			public void run() {
				int iRetry = 5;
				runWithRetries(iRetry);
			}
		});
	}
	
	/**
	 * With SSL() on, builds a client over a ThreadSafeClientConnManager with plain http on port
	 * 80, https on 443, HTTP/1.1 and a UTF-8 content charset. If any of that setup throws, or when
	 * SSL() is off, a DefaultHttpClient with library defaults is returned instead, so a client
	 * always comes back.
	 */
	private HttpClient getNewHttpClient() { 
        if (SSL()) {
			try { 
	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory(); 
	            // The browser-compatible verifier lets a wildcard certificate name cover
	            // subdomains at any depth, unlike the strict verifier.
	            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	            
	            HttpParams params = new BasicHttpParams(); 
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); 
	            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8); 
	            
	            SchemeRegistry registry = new SchemeRegistry(); 
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443)); 
	            
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	            
	            return new DefaultHttpClient(ccm, params); 
	        } catch (Exception ex) { 
	            return new DefaultHttpClient(); 
	        }
        }
        
        return new DefaultHttpClient(); 
	}
}
