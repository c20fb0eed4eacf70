/*
 * Performs one HTTP GET on its own thread and keeps the start of the response body as a string.
 * The caller starts the thread and polls getHttpResponse, which returns an empty string until run
 * has ended. Building the URL, connecting, opening the stream and reading each happen only if the
 * previous step produced a value; any failure is logged and leaves the response empty.
 */
package com.quavorio.lib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequest
  extends Thread
{  
  private static final String TAG = "NetworkTask";
  private String m_requestURL;
  private String m_httpResponse;
  
  public HttpRequest(String requestURL)
  {
    super();
    m_requestURL = requestURL;
    m_httpResponse = "";
  }
    
  /**
   * An empty result can mean still running, not started, failed or an empty body; isAlive
   * separates the first case from the others.
   */
  public synchronized String getHttpResponse()
  {
    if(this.isAlive())
    {
      // not finished running yet
      return "";      
    }
    // thread finished
    return m_httpResponse;
  }
  
  public void run()
  {
    // An empty URL returns before any network access, leaving the response empty.
    if(m_requestURL.equals(""))
    {
      return;
    }
    
    // http request (GET only)
    URL url = null;
    HttpURLConnection urlConnection = null;
    Log.v(TAG, "Starting HTTP request for URL: " + m_requestURL);

    try
    {
      url = new URL(m_requestURL);
    }
    catch(MalformedURLException e)
    {
      Log.i(TAG, "HTTP request: MalformedURLException while creating URL");
    }
    catch(Exception e)
    {
      Log.i(TAG, "HTTP request: Exception while creating URL");
    }

    if(url != null)
    {
      try
      {
        urlConnection = (HttpURLConnection) url.openConnection();
      }
      catch(IOException e)
      {
        Log.i(TAG, "HTTP request: IOException while connecting");
      }
      catch(Exception e)
      {
        Log.i(TAG, "HTTP request: Exception while connecting");
      }
    }

    InputStream in = null;
    if(urlConnection != null)
    {
      try
      {
        in = new BufferedInputStream(urlConnection.getInputStream());
      }
      catch(IOException e)
      {
        Log.i(TAG, "HTTP request: IOException while getting input stream");
      }
      catch(Exception e)
      {
        Log.i(TAG, "HTTP request: Exception while getting input stream");
      }
    }

    if(in != null)
    {
      final int maxLEN = 512;
      byte buff[] = new byte[maxLEN];
      int len = -1;
      try
      {
        // A single read of at most 512 bytes may return less than the body holds, so longer
        // responses are cut short; -1 at end of stream or after a failed read leaves the response
        // empty.
        len = in.read(buff, 0, maxLEN);
      }
      catch(IOException e)
      {
        Log.i(TAG, "HTTP request: IOException while reading");
      }
      if(len > 0)
      {
        try
        {
          // Decodes only the len bytes actually read, not the whole buffer.
          m_httpResponse = new String(buff, 0, len, "UTF-8");
          Log.v(TAG, "HTTP get returned " + len + " bytes: '" + m_httpResponse + "'");
        }
        catch(UnsupportedEncodingException e)
        {
          m_httpResponse = "";
          Log.i(TAG, "HTTP request: UnsupportedEncodingException while updating response string!");
        }
      }
    }
    // disconnected only once the body has been read
    if(urlConnection != null)
    {
      urlConnection.disconnect();
    }
  }
}
