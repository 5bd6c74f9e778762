/*
 * Sends HTTP requests built from per-instance state (a target url, a header map, optional
 * HttpParams, an ssl flag and a timeout) and hands each response body or error to a listener.
 * Setters fill that state, several of them returning this so calls can chain. Each send method
 * then gives a Runnable to ThreadTimer.runOneTimeThread, and that runnable reads url, headers and
 * params only when an attempt starts, so changes made before then still apply. Every attempt
 * builds a fresh client through getNewHttpClient and executes with BasicResponseHandler. On
 * status, protocol or unknown-host failures it sleeps and calls itself with one fewer retry.
 * Results reach the listener directly, through post(), or through a main-looper Handler, and
 * GetJsonFromURL is a separate static path over URLConnection.
 */
package com.belvivan.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class AltWeb {
	/**
	 * Keeps the Context so post() can route callbacks by its type and subclasses can read it
	 * through getContext; a null context is not checked here and makes post() fall back to the
	 * main-looper Handler.
	 */
	public AltWeb ( Context $context ) {
		context = $context;
	}
	/**
	 * Read again by every attempt, including retries, so setting a new url while a request waits
	 * to retry sends the later attempts to the new address.
	 */
	private String    	url;
	private JSONObject	jsonObject;
	/**
	 * Shared by all requests of this instance and sent as HTTP headers by every send method except
	 * Post(listener, isUi), which turns them into form fields; a repeated key keeps only its last
	 * value, and HashMap gives no fixed order.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private GotTextListener gotListener;
	/**
	 * Null until addParam is first called; once set, the same object is attached to every later
	 * request through setParams until clearParams nulls it.
	 */
	private HttpParams params = null;
	private final Context context;
	/**
	 * Counts retries after the first attempt: runWithRetries starts at 5 and counts down to 0, so
	 * a request that keeps failing in a retryable way is tried 6 times in all.
	 */
	protected final int HTTP_RETRIES = 5;
	/**
	 * Milliseconds slept before each retry; with 5 retries, a request that always fails spends 5 ×
	 * 11000 = 55000 ms sleeping, on top of the time each attempt takes.
	 */
	protected final int HTTP_RETRY_SLEEP = 11000;
	/**
	 * Connection and socket timeout in milliseconds, applied only to clients built on the ssl
	 * branch of getNewHttpClient; the other branch uses DefaultHttpClient with its own defaults.
	 */
	private int timeout = 30000; 

	/**
	 * Picks which client getNewHttpClient builds; it is read at the start of each attempt, not
	 * fixed when a request is queued.
	 */
	public AltWeb SSL( boolean $yes ) {
		ssl = $yes; 
		return this;
	}
	
	private boolean ssl;
	
	/**
	 * Returns the JSON last handed to one of the JSON Post overloads, or null if none has been.
	 */
	public JSONObject getJSONObject() {
		return jsonObject;
	}

	/**
	 * Affects only clients created after this call, and only while ssl is true.
	 */
	public void setTimeout( int $to ) {
		timeout = $to;
	}
	
	public boolean SSL() {
		return ssl;
	}
	public void setGotTextListener( GotTextListener $listener ) {
		gotListener = $listener;
	}
	/**
	 * Overwrites any earlier value under the same key; headers stay for all later requests until
	 * clearHeaders.
	 */
	public AltWeb addHeader( String $key, String $value ) {
		headers.put( $key, $value );
		return this;
	}
	
	/**
	 * Returns the live map, so changes made through it affect every later request from this
	 * instance.
	 */
	public Map<String,String> getHeaders() {
		return headers;
	}
	public void clearHeaders() {
		headers.clear();
	}
	
	/**
	 * These are HttpClient parameters attached to each request through setParams, not URL query or
	 * form fields; the value is stored as a String under the given name.
	 */
	public AltWeb addParam( String $key, String $value ) {
		if ( params == null ) {
			params = new BasicHttpParams();
		}
		params.setParameter( $key, $value );
        return this;
	}
	
	public AltWeb Url( String $url ) {
		url = $url;
		return this;
	}
	
	public String Url() {
		return url;
	}
	public HttpParams getParams() {
		return params;
	}
 
	/**
	 * Later attempts then skip setParams; requests already built keep the object they were given.
	 */
	public void clearParams() {
		params = null;
     }

	static URL url1;
	static HttpURLConnection httpURLConnection;
	private static String status;
	/**
	 * This runs synchronously on the calling thread with no retry. It shares the static url1,
	 * httpURLConnection and status fields, so concurrent calls overwrite each other. On failure it
	 * returns null.
	 */
	public static String GetJsonFromURL( String $json, String $targetURL ) {
	    BufferedReader reader = null;
	    // Reset first so a call that throws before the response is read returns null rather than
	    // the text from an earlier call.
	    status = null;
	    try {
	        url1 = new URL( $targetURL );
	        URLConnection connx = url1.openConnection();
	        // Output must be enabled before getOutputStream is used; for an HttpURLConnection this
	        // also makes the default method POST.
	        connx.setDoOutput(true);
	        // No charset is passed, so the JSON is encoded with the platform default charset.
	        OutputStreamWriter opStreamWriter = new OutputStreamWriter(connx.getOutputStream());
	        opStreamWriter.write( $json);
	        // Flushing pushes the JSON onto the connection before getInputStream asks for the
	        // response.
	        opStreamWriter.flush();

	        // Get the server response

	        reader = new BufferedReader( new InputStreamReader( connx.getInputStream() ) );
	        // readLine drops each line terminator and the loop appends \n after every line, so a
	        // body "a\r\nb" comes back as "a\nb\n", always ending in a newline when not empty.
	        StringBuilder sb = new StringBuilder();
	        String line = null;

	        // Read Server Response
	        while((line = reader.readLine()) != null)
	        {
	            // Append server response in string
	            sb.append(line + "\n");
	        }


	        status = sb.toString();

	    } catch( Exception e ) {
	        // Any failure, including an HTTP error status that getInputStream raises as an
	        // IOException, is only printed, and status stays null.
	        e.printStackTrace(); 
	    }finally	{
	        try{
	            reader.close();     
	            }
	        catch( Exception closeEx ){
	            closeEx.printStackTrace();
	        }
	    } 
	    return status;
	}


	/**
	 * Builds a new client for every attempt, so no connection is pooled between retries or between
	 * calls.
	 */
	private HttpClient getNewHttpClient() {
		if ( ssl ) {
		    try {
		        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

		        // This local params shadows the instance field; the field's values are attached
		        // later to each request, not to the client.
		        HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, "UTF-8");
		        // Both the connect wait and the read wait use timeout, 30000 ms by default; the
		        // resulting timeout exceptions are IOExceptions outside the retried types, so the
		        // send methods report them at once without a retry.
		        HttpConnectionParams.setConnectionTimeout(params, timeout );
		        HttpConnectionParams.setSoTimeout(params, timeout );

		        SchemeRegistry registry = new SchemeRegistry();
		        // Registering both schemes lets the same client reach http URLs on port 80 and
		        // https URLs on port 443 when no port is given.
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));

		        // The connection manager owns the sockets; shutdownConnection later shuts it down
		        // to release them.
		        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

		        return new DefaultHttpClient(ccm, params);
		    } catch (Exception e) {
		        // If building the configured client throws, a plain DefaultHttpClient is returned,
		        // without the timeout settings above.
		        return new DefaultHttpClient();
		    } 
		} else {
			return new DefaultHttpClient();
		}
	}
	 
	/**
	 * Sends the array as a chunked binary/octet-stream POST to url with the retry rules of
	 * runWithRetries; the listener may be null here, as every call to it is guarded.
	 */
	public void PostBytes( final byte[] $bytes, final ResponseListener $listener, final boolean $isUi) {
		ThreadTimer.runOneTimeThread( new Runnable() {
			// Each call is one attempt with its own client and request. Catch order matters:
			// HttpResponseException, thrown by BasicResponseHandler for a status of 300 or more,
			// must come before its superclass ClientProtocolException, and UnknownHostException
			// before IOException. Those three retry while $retriesAllowed > 0, while any other
			// exception reports at once. Trace: starting at 5, a host that never resolves runs
			// calls with 5, 4, 3, 2, 1 and 0, and only the call with 0 reports GotError.
			private void runWithRetries( final int $retriesAllowed ) {
				// A negative DNS cache lifetime of 0 makes the JVM forget failed lookups, so a
				// retry after UnknownHostException resolves the host again; the setting applies to
				// the whole process.
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);
				Log.e( "PostBytes", url + " " );
				// Header values are copied from the shared map at attempt time, so each retry
				// sends the map's current contents.
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					// setParams replaces the request's own parameter object with the shared one,
					// so every request from this instance sees the same object.
					httppost.setParams(params);
				}
				try {
					// A new stream over the same array is made on each attempt, so every retry
					// sends all the bytes again; a length of -1 marks the size as unknown, which
					// goes with the chunked transfer set below.
					InputStreamEntity inputStreamEntity = new InputStreamEntity( new ByteArrayInputStream( $bytes ), -1);
	                inputStreamEntity.setContentType( "binary/octet-stream");
	                inputStreamEntity.setChunked(true);
	                httppost.setEntity(inputStreamEntity);
					// Execute HTTP Post Request 
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler() );

					// With $isUi the callback is queued through post(); otherwise it runs on the
					// thread that made this attempt.
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							if ( $listener != null ) $listener.Response( rspMsg );
						}} ); 
					} else {
						if ( $listener != null ) $listener.Response( rspMsg );
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace(); 
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						// The client is shut down before the 11 s sleep so its connections are not
						// held during the wait; the nested call builds a new client.
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Retrying by recursion adds a stack frame per retry, and this frame's
						// finally runs only after the nested attempt returns, shutting down a
						// client already shut here; shutdownConnection prints any exception from
						// that instead of throwing it.
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					// Covers protocol failures other than error statuses; these share the same
					// countdown, so mixed failures still stop after 6 attempts.
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
							}} ); 
						} else {
							if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}
							
				} catch ( final UnknownHostException e ) {
					// Retried because the negative DNS cache was cleared above, so a later lookup
					// may succeed.
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					// Reached for IOExceptions not caught above, such as connect or read timeouts;
					// these are reported with code 1202 and never retried.
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							if ( $listener != null ) $listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
						}} ); 
					} else {
						if ( $listener != null ) $listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					// Catches any other exception thrown inside the try, including runtime ones,
					// and reports a fixed text instead of a formatted code.
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							if ( $listener != null ) $listener.GotError("General exception caught.", e.getMessage() );
						}} ); 
					} else {
						if ( $listener != null ) $listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					// Runs after every outcome, including after a nested retry has returned.
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}

	/**
	 * Shutting down the connection manager closes its connections and leaves that client unusable,
	 * which is why each attempt builds its own; a null client is ignored and any exception is only
	 * printed.
	 */
	public void shutdownConnection( HttpClient $http ) {
		if ( $http != null ) {
			try {
				$http.getConnectionManager().shutdown();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Follows the flow of PostBytes but sends the caller's entity with its own content type and
	 * length; every attempt sets the same entity object, and the listener is called without a null
	 * check.
	 */
	public void PostEntity( final HttpEntity $entity, final ResponseListener $listener, final boolean $isUi ) {
		ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					httppost.setParams(params);
				}
	
				try {
					// Set inside the try, so a failure while the entity is written during execute
					// falls into the catch branches below.
					httppost.setEntity( $entity );
					// Execute HTTP Post Request 
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler() );

					// The listener must be non-null in this method; a null one would throw inside
					// the posted runnable or here.
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.Response(rspMsg);
						}} ); 
					} else {
						$listener.Response( rspMsg );
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace(); 
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}
							
				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
						}} ); 
					} else {
						$listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError("General exception caught.", e.getMessage() );
						}} ); 
					} else {
						$listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}
	
	protected Context getContext() {
		return context;
	}
	
	/**
	 * Posts the stream as chunked binary/octet-stream; the first attempt buffers the whole stream
	 * in memory, so large streams cost their full size in memory.
	 */
	public void PostStream( final InputStream $stream, final ResponseListener $listener, final boolean $isUi) {
		ThreadTimer.runOneTimeThread( new Runnable() {
			// Held on the runnable so the nested runWithRetries calls reuse the buffer the first
			// attempt made.
			private HttpEntity body;
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);

				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					httppost.setParams(params);
				}

				try {
					// The stream is read once into a buffer that every attempt sends. It is closed
					// only after a successful execute. On a final failure it is left open, and the
					// caller still owns it.
					if (body == null) {
						// If reading the stream throws, body stays null and the IOException branch
						// reports it with code 1202, without a retry.
						InputStreamEntity inputStreamEntity = new InputStreamEntity($stream,-1);
						inputStreamEntity.setContentType( "binary/octet-stream");
						inputStreamEntity.setChunked(true);
						body = new BufferedHttpEntity(inputStreamEntity);
					}
					httppost.setEntity(body);
					// Execute HTTP Post Request 
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler() );
					// Closing comes before the callback, so the listener runs with the stream
					// already closed.
					try { $stream.close(); } catch (IOException e) { e.printStackTrace(); }
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.Response(rspMsg);
						}} ); 
					} else {
						$listener.Response( rspMsg );
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} ); 
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
						}} ); 
					} else {
						$listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError("General exception caught.", e.getMessage() );
						}} ); 
					} else {
						$listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}
	/**
	 * Posts the file at $path as chunked binary/octet-stream with the shared retry rules.
	 */
	public void PostFile( final String $path, final ResponseListener $listener, final boolean $isUi) {
		ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					httppost.setParams(params);
				}

				try {
					// The file is opened again on each attempt so a retry sends it from the start;
					// a missing file raises FileNotFoundException, an IOException, which is
					// reported with code 1202 and never retried.
					File f = new File( $path );
					InputStreamEntity inputStreamEntity = new InputStreamEntity(new BufferedInputStream(new FileInputStream( f )), -1);
					inputStreamEntity.setContentType( "binary/octet-stream");
					inputStreamEntity.setChunked(true);
					httppost.setEntity(inputStreamEntity);
					// Execute HTTP Post Request
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler() );
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.Response(rspMsg);
						}} );
					} else {
						$listener.Response( rspMsg );
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
						}} );
					} else {
						$listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError("General exception caught.", e.getMessage() );
						}} );
					} else {
						$listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES );
			}
		});
	}

	/**
	 * Sends the header map as an application/x-www-form-urlencoded body rather than as request
	 * headers, and delivers UI callbacks through a main-looper Handler instead of post().
	 */
	public void Post( final ResponseListener $listener, final boolean $isUi ) {
		 ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);
				if ( params != null ) {
					httppost.setParams(params);
				}

				// Headers are sent as form fields here
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// For headers {a=1, b=x y} the body becomes a=1&b=x+y, with the pair order set by
				// the HashMap.
				for ( String key : headers.keySet() ) {
					Log.e( "checking", key );
					nameValuePairs.add(new BasicNameValuePair( key, headers.get( key ) ) );
				}
				try {
					// If UrlEncodedFormEntity rejects its default charset, the exception is
					// dropped and the request is sent with no body.
					httppost.setEntity( new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {}

				try {
					// Execute HTTP Post Request 
					final String resp = httpclient.execute( httppost, new BasicResponseHandler());
					// A new Handler on the main looper is made per callback, so any
					// Context-specific routing in post() does not apply here.
					if ( $isUi ) {
						new Handler( Looper.getMainLooper() ) .post( new Runnable() {
							public void run() {
								$listener.Response(resp);
							}
						} );
					} else {
						$listener.Response(resp);
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace(); 
						if ( $isUi ) {
							new Handler( Looper.getMainLooper() ) .post( new Runnable() {
								public void run() {
									$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
								}
							} );
						} else {
							$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							new Handler( Looper.getMainLooper() ) .post( new Runnable() {
								public void run() {
									$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
								}
							} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							new Handler( Looper.getMainLooper() ) .post( new Runnable() {
								public void run() {
									$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
								}
							} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( $isUi ) {
						new Handler( Looper.getMainLooper() ) .post( new Runnable() {
							public void run() {
								$listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
							}
						} );
					} else {
						$listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					e.printStackTrace();
					if ( $isUi ) {
						new Handler( Looper.getMainLooper() ) .post( new Runnable() {
							public void run() {
								$listener.GotError("General exception caught.", e.getMessage() );
							}
						} );
					} else {
						$listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}
	
	/**
	 * Posts the JSON with content type application/json and retries as the other send methods do.
	 */
	public void Post( final JSONObject aJSON, final ResponseListener $listener, final boolean $isUi) throws java.lang.IllegalArgumentException {
		// Replaces the calling thread's StrictMode policy with one that permits everything, before
		// the request is handed off; the change stays on that thread after this method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Stored before sending, so getJSONObject returns it while the request is pending and
		// after it fails.
		jsonObject = aJSON;

		ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpPost httppost = new HttpPost(url);
				Log.e( "HttpClient", url + " " + headers.keySet());
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					httppost.setParams(params);
				}
	            try {
					// Set the json holder string 
					StringEntity se = new StringEntity( aJSON.toString(), "UTF-8");
					se.setContentType("application/json");
					httppost.setEntity(se);
					// Execute HTTP Post Request 
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler());

					// Logs each successful response body at error level.
					Log.e( "device_list Alt", rspMsg + " " );

					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.Response(rspMsg);
						}} );
					} else {
						$listener.Response(rspMsg);
					}
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
						}
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( $isUi ) {
							post( new Runnable () { public void run() {
								$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
							}} );
						} else {
							$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
						}
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError(ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
						}} );
					} else {
						$listener.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );
					}

				} catch ( final Exception e ) {
					e.printStackTrace();
					if ( $isUi ) {
						post( new Runnable () { public void run() {
							$listener.GotError("General exception caught.", e.getMessage() );
						}} );
					} else {
						$listener.GotError("General exception caught.", e.getMessage() );
					}
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}
	/**
	 * Sends the JSON with HTTP Basic credentials, as POST when isPost is true and as PUT
	 * otherwise; the listener is called directly from the attempt with no UI posting, and every
	 * reported failure uses code 1203.
	 */
	public void Post( final JSONObject aJSON, final String username, final String password, final boolean isPost, final ResponseListener $listener) throws java.lang.IllegalArgumentException {
 		jsonObject = aJSON;

		ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				// Typed as the shared base class so either HttpPost or HttpPut can take the entity
				// and headers below.
				HttpEntityEnclosingRequestBase httppost;
				
				if(isPost) httppost = new HttpPost(url);
				else httppost = new HttpPut(url);
				
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httppost.addHeader( key, headers.get( key ));
					}
				}
				// BasicScheme.authenticate builds an Authorization header from the credentials
				// (false chooses it over the proxy form); addHeader appends, so an Authorization
				// entry in the shared map would be sent as well, not replaced.
				httppost.addHeader(BasicScheme.authenticate(
					    new UsernamePasswordCredentials(username, password),
					    "UTF-8", false));
				if ( params != null ) {
					httppost.setParams(params);
				}
	            try {
					// Set the json holder string
					StringEntity se = new StringEntity( aJSON.toString(), "UTF-8");
					se.setContentType("application/json");
					httppost.setEntity(se);
					// Execute HTTP Post Request
					final String rspMsg = httpclient.execute( httppost, new BasicResponseHandler());

					// Runs on the thread that made this attempt; an exception thrown by the
					// listener itself lands in the catch branches below.
					$listener.Response(rspMsg);
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace();
						$listener.GotError(ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					// Unlike the UI-capable overloads, other IOExceptions here also use code 1203,
					// not 1202.
					$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
				} catch ( final Exception e ) {
					e.printStackTrace();
					$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
				} finally {
					shutdownConnection(httpclient);
				}
			}
			// Starts the countdown at HTTP_RETRIES, giving up to 6 attempts.
			public void run() {
				this.runWithRetries( HTTP_RETRIES );
			}
		});
 	}
	/**
	 * GETs url with the shared headers plus a Basic Authorization header and hands the body to the
	 * listener directly; failures report code 1203 after the usual retries for status, protocol
	 * and unknown-host errors.
	 */
	public void Get( final String username, final String password, final ResponseListener $listener) throws java.lang.IllegalArgumentException {
		 ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpclient = getNewHttpClient();
				HttpGet httpget = new HttpGet(url);
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httpget.addHeader( key, headers.get( key ));
					}
				}
				httpget.addHeader(BasicScheme.authenticate(
					    new UsernamePasswordCredentials(username, password),
					    "UTF-8", false));
				if ( params != null ) {
					httpget.setParams(params);
				}
				try {
					// BasicResponseHandler returns the body for a status below 300 and throws
					// HttpResponseException otherwise, so a 404 here is retried 5 times before it
					// is reported.
					final String rspMsg = httpclient.execute( httpget, new BasicResponseHandler());
					$listener.Response(rspMsg);
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace(); 
						$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpclient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
				} catch ( final Exception e ) {
					e.printStackTrace();
					$listener.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
				} finally {
					shutdownConnection(httpclient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
 	}
	/**
	 * GETs url and passes the body to GotText; with postOnUI both success and error callbacks go
	 * through a new Handler on the main looper.
	 */
	public void Get( final GotTextListener afterDoneAction, final boolean postOnUI ) {
		ThreadTimer.runOneTimeThread( new Runnable() {
			private void runWithRetries( final int $retriesAllowed ) {
				Security.setProperty("networkaddress.cache.negative.ttl" , "0");
				HttpClient httpClient = getNewHttpClient();
				// Create a response handler
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpGet httpget = new HttpGet(url);
				if ( headers.size() > 0 ) {
					for ( String key : headers.keySet() ) {
						httpget.addHeader( key, headers.get( key ));
					}
				}
				if ( params != null ) {
					httpget.setParams(params);
				}
				try {
					final String respMsg = httpClient.execute( httpget, responseHandler);
					// The body is captured in a final local so the posted runnable can deliver it
					// after this attempt's finally has shut the client down.
					if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotText( respMsg ); }});
					else afterDoneAction.GotText( respMsg );
				} catch ( final HttpResponseException e ) {
					if ( $retriesAllowed <= 0 ) {
						e.printStackTrace(); 
						if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() ); }});
						else afterDoneAction.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					} else {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpClient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					}
				} catch ( final ClientProtocolException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpClient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						// Protocol failures use code 1201 here, while error statuses and unknown
						// hosts use 1203, matching the send methods above.
						if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() ); }});
						else afterDoneAction.GotError( ErrorMessages.formatMessage( 1201, null ), e.getMessage() );
					}

				} catch ( final UnknownHostException e ) {
					if ( $retriesAllowed > 0 ) {
						int x = $retriesAllowed - 1;
						shutdownConnection(httpClient);
						try {
							Thread.sleep( HTTP_RETRY_SLEEP );
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						this.runWithRetries(x);
					} else {
						e.printStackTrace();
						if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() ); }});
						else afterDoneAction.GotError( ErrorMessages.formatMessage( 1203, null ), e.getMessage() );
					}
				} catch ( final IOException e ) {
					e.printStackTrace();
					if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() ); }});
					else afterDoneAction.GotError( ErrorMessages.formatMessage( 1202, null ), e.getMessage() );

				} catch ( final Exception e ) {
					e.printStackTrace();
					// Other failures report a fixed text, and e.getMessage() may be null.
					if ( postOnUI ) new Handler( Looper.getMainLooper() ).post( new Runnable() {public void run() {  afterDoneAction.GotError("General exception caught.", e.getMessage() ); }});
					else afterDoneAction.GotError("General exception caught.", e.getMessage() );
				} finally {
					shutdownConnection(httpClient);
				}
			}
			public void run() {
				this.runWithRetries( HTTP_RETRIES ); 
			}
		});
	}
	
	/**
	 * A BTForm context gets the runnable through its own post, a BTService context through its
	 * post, and any other context, null included, through a Handler on the main looper; BTForm is
	 * checked first.
	 */
	protected void post( Runnable todo ) {
		if ( context instanceof BTForm ) {
			BTForm form = ( BTForm )context;
			form.post( todo );
		} else if ( context instanceof BTService ) {
			BTService service = ( BTService )context;
			service.post( todo );
		} else { 
			new Handler( Looper.getMainLooper() ).post( todo );
		}
	}

 
	/**
	 * Response receives the body text from BasicResponseHandler; GotError receives a message from
	 * ErrorMessages or a fixed text, plus the exception's message, which may be null.
	 */
	public interface ResponseListener {
		void Response( final String $rspMsg ); 
		public void GotError( final String $error, final String $msg );
	}
	 
	/**
	 * Has the same shape as ResponseListener but with GotText for the body; Get(GotTextListener,
	 * boolean) takes one directly, and setGotTextListener stores one in the instance.
	 */
	public interface GotTextListener {
		public void GotText( String $text ); 
		public void GotError( final String $error, final String $msg );
	}

}
