/*
 * Sends one web-service call as a form-encoded HTTP POST on an AsyncTask worker thread and hands
 * the answer back on the UI thread. The details object supplies the service id, which picks the
 * endpoint, and a parameter map, whose "operation" entry extends the URL while every other entry
 * becomes a form field. Each network failure becomes a reply text starting with "TIME_OUT", and
 * onPostExecute stores the reply in the details and routes on that prefix to
 * eMMa.onRemoteCallFailed or eMMa.onRemoteCallComplete.
 */
package com.solvalio.android;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class eMMaCustomRequest extends AsyncTask<String, Void, String>
{
    private static final String keMMaWebservicesErrorURL = System.getProperty("emma.errors.url", "https://service.example/errors/ErrorsWS.php");
    String keMMaWebservicesURL = System.getProperty("emma.ws.url", "https://service.example/ws/");
    eMMaRequestDetails details;
    Map<String,Object> userInfo;
    int priorityThread;
    
    eMMaCustomRequest (eMMaRequestDetails erd, Map<String,Object> userInfo, int priority)
    {
        this.details = erd;
        this.userInfo = userInfo;
        priorityThread = priority;
    }
    protected String doInBackground(String... data) {
        
        // Applies the priority given to the constructor to the worker thread that runs this
        // method, not to the thread that called execute.
        android.os.Process.setThreadPriority(priorityThread);
        
        String url = keMMaWebservicesURL;
        // error reports go to their own endpoint
        if (details.idws == eMMa.kErrorWebservice)
            url = eMMaCustomRequest.keMMaWebservicesErrorURL;
        HttpParams httpParameters = new BasicHttpParams();
        // Gives up after 3000 ms waiting to connect and 5000 ms waiting for data; either timeout
        // ends in one of the TIME_OUT replies below.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        // append operation
        if (details.parameters.containsKey("operation"))
            url+= details.parameters.get("operation") ;
        HttpPost httpost = new HttpPost(url);
        BasicResponseHandler handler = new BasicResponseHandler();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : details.parameters.entrySet()) {
            if (entry.getKey().equals("operation")==false)
                nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        try {
            httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String respuesta = "";
        try {
            // BasicResponseHandler throws for any status of 300 or more, so an HTTP 500 reply ends
            // up as "TIME_OUT CPE" rather than as a body.
            respuesta = httpclient.execute(httpost, handler);
            // A success without a body, such as 204, gives null: it counts as an empty body.
            if (respuesta == null)
                respuesta = "";
        } catch (UnknownHostException e) {
            respuesta = "TIME_OUT UHE";
        } catch (SocketTimeoutException e) {
            respuesta = "TIME_OUT STE";
        }  	catch (ClientProtocolException e){
            respuesta = "TIME_OUT CPE";
        } catch (SocketException e) {
            respuesta = "TIME_OUT SE";
        }  catch (IOException e) {
            respuesta = "TIME_OUT IOE";
        } finally {
            // One client per request: its connections are closed once the answer is read.
            httpclient.getConnectionManager().shutdown();
        }
        return respuesta;
    }
    
    protected void onPostExecute(String response) {
        details.response = response;
        // The prefix is the only failure signal, so any reply text that starts with TIME_OUT is
        // treated as a failed call.
        if (response.startsWith("TIME_OUT"))
            eMMa.onRemoteCallFailed(this);
        else
            eMMa.onRemoteCallComplete(this);
    }
    
    public String toString ()
    {
        return "Request (ID="+details.idws+") (TAG="+details.tag+")";
    }
}
