/*
 * Uploads a finished submission to the HWBOT API and reports the outcome only through dialogs.
 * submit first writes the submission to the data file, then posts it as a multipart request with
 * client fields, reads the reply as JSON, and branches on its status. On "error" it shows the
 * server's message and saves the raw reply beside the data file. On "success" it deletes the data
 * file and shows the returned URL. Every failure path shows a message and returns without
 * throwing.
 */
package EvdeMex;

import EvdeMex.Menus.Dialogs;
import EvdeMex.util.ReportUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ResultSubmitter {

    public static void submit(SubmissionXml xml){
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // The submission is written to disk first and uploaded from that file.
        xml.saveToFile(AppInfo.DATA_FILE_NAME, AppInfo.ENCRYPT_DATA_FILE);
        File file = new File(AppInfo.DATA_FILE_NAME);
        // The file part is read when the request is executed, so the data file must still exist
        // until execute returns.
        builder.addBinaryBody("data", file);
        // For example, category "X" sends "y-cruncher X".
        builder.addTextBody("client", AppInfo.YCRUNCHER_PREFIX + xml.getCategory());
        builder.addTextBody("always200OK", "true");
        builder.addTextBody("strict", "true");

        HttpClient client = HttpClientBuilder.create().build();


        // SUBMIT_URL, when set, replaces the server's address.
        String submitUrl = System.getenv("SUBMIT_URL");
        // The client version taken from the report is passed as a query parameter on whichever
        // base address is used.
        HttpPost httpPost = new HttpPost((submitUrl != null ? submitUrl : "https://hwbot.org/submit/api") + "?client=y-cruncher_test1&clientVersion=" + xml.getClientVersion());
        httpPost.setEntity(builder.build());


        HttpResponse response = null;
        try{ response = client.execute(httpPost);
        } catch(ClientProtocolException e){
            Dialogs.showException(e);
            e.printStackTrace();
            return;
        } catch(IOException e){
            // An IOException from execute is treated as a connection failure rather than a bad
            // reply.
            Dialogs.showMessage("Unable to connect to HWBOT. Please check your internet connection.");
            e.printStackTrace();
            return;
        }
        HttpEntity resEntity = response.getEntity();

        byte[] data;
        String body;
        try{
            // The raw bytes are kept so that an error reply can be saved to disk unchanged.
            data = EntityUtils.toByteArray(resEntity);
            body = new String(data, StandardCharsets.UTF_8);
        } catch(ParseException e) {
            Dialogs.showMessage("The server sent back an invalid response.");
            e.printStackTrace();
            return;
        } catch(IOException e){
            Dialogs.showMessage("The server sent back an invalid response.");
            e.printStackTrace();
            return;
        }

        System.out.println(body);
        String message;

        URI uri;
        try{
            JSONObject json = new JSONObject(body);
            System.out.println(json);

            message = (String)json.get("message");
            Object status = json.get("status");
            // A status that is not the string "error" fails this check, and one that is not
            // "success" then fails the next, so it is reported as an invalid response.
            if(status.equals("error")){
                // On error the data file is left in place and the raw reply is written next to it;
                // the message names both files.
                ReportUtil.writeFileSafely(AppInfo.ERROR_RESPONSE_FILE_NAME, data);
                message += '\n';
                message += "\nThe error logs have been output to: \"" + AppInfo.DATA_FILE_NAME + "\" and \"" + AppInfo.ERROR_RESPONSE_FILE_NAME + '"';
                Dialogs.showMessage(message);
                return;
            }
            if(!status.equals("success")){
                Dialogs.showMessage("The server sent back an invalid response.");
                return;
            }

            // The data file is deleted only once the status is "success".
            file.delete();
            uri = new URI((String)json.get("url"));
        }catch(Exception e){
            Dialogs.showMessage("The server sent back an invalid response.");
            return;
        }

        Dialogs.showSuccess(message, uri);
    }
}
