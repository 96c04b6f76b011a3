/*
 * Serves a small HTTP GET API over NanoHTTPD so a client can follow one transfer task against the
 * current batch in GlobalState. initializeTask starts a task and returns its status. getStatus and
 * getImage then need the matching taskID parameter. terminateTask ends the task and notifies the
 * viewer activity on its UI thread. Status and image replies are JSON from Serializer, and every
 * reply carries a wildcard CORS header.
 */
package com.miriria.m.util;

import android.util.Base64;

import com.miriria.m.GlobalState;
import com.miriria.m.model.Page;
import com.miriria.m.nanohttpd.NanoHTTPD;
import com.miriria.m.ui.DocViewerActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * This class implements a simple Web server.
 * API reached by HTTP GET requests.
 *
 * Responses are JSON or short plain-text messages
 * In most of the cases with StatusCode 200/404
 *
 * Methods:
 * /InitializeTask
 * /terminateTask?taskID=XXX
 * /getStatus?taskID=XXX
 * /getImage?taskID=YYY&pageUUID=ZZZ&width=100
 *
 * Variables:
 * XXX taskID
 * YYY taskID
 * ZZZ pageUUID
 *
 */

public class TrxWebServer extends NanoHTTPD {

    /**
     * Optional; when set, it is notified on its UI thread after a terminate request with the
     * current task id.
     */
    public DocViewerActivity parentActivity = null;

    public TrxWebServer(int port) {
        super(port);
    }

    public TrxWebServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public Response serve(String uri,
                          Method method,
                          Map<String, String> headers,
                          Map<String, String> parms,
                          Map<String, String> files) {
        // Matching is by upper-cased prefix, so /getstatus and /GETSTATUS/extra both reach
        // getStatus; any other path gets 404.
        String uriUC = uri.toUpperCase();

        if( uriUC.startsWith("/INITIALIZETASK"))
            return initializeTask();
        else if( uriUC.startsWith("/GETSTATUS"))
            return getStatus( parms);
        else if( uriUC.startsWith("/GETIMAGE"))
            return getImage( parms);
        else if( uriUC.startsWith("/TERMINATETASK"))
            return terminateTask( parms);
        else
            return prepareResponse("Error: not supported", Response.Status.NOT_FOUND);
    }

    /**
     * Every reply goes through here, so each one carries the Access-Control-Allow-Origin header.
     */
    private Response prepareResponse(String msg, Response.Status status){
        Response resp = new Response(msg);
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.setStatus(status);

        return resp;
    }

    /**
     * Always marks the task active and takes the id and finished flag from GlobalState. Adds one
     * entry per page of the current batch with its uuid, image file modification time, size and
     * color mode.
     */
    private Response statusResponse(){
        TrxWebServerStatus status = new TrxWebServerStatus(GlobalState.trxTaskID, true, GlobalState.trxIsFinished);


        for (Page page : GlobalState.getCurrentBatch().getPages()) {
            Date date = new Date(page.getImageFile().lastModified());
            status.addImageInfo(page.getUuid(), date, page.getImageWidth(), page.getImageHeight(), page.getImageColorMode());
        }
        String json = Serializer.serialize(status);

        return prepareResponse(json, Response.Status.OK);
    }


    private Response getStatus( Map<String, String> parms) {

        // No task started yet, answered with 500 rather than 404.
        if (GlobalState.trxTaskID == null)
            return prepareResponse("Error", Response.Status.INTERNAL_ERROR);

        String taskID = extractStringKWord("TASKID", parms);
        if( !isCurrentTaskID( taskID))
            return prepareResponse("Error: not found", Response.Status.NOT_FOUND);

        return statusResponse();
    }

    private Response initializeTask()
    {
        GlobalState.newTrxTask();
        return statusResponse();
    }

    private Response terminateTask( Map<String, String> parms)
    {
        String taskID = extractStringKWord("TASKID", parms);
        // A missing or stale taskID is ignored but still answered with OK, so the reply does not
        // show whether a task ended.
        if( isCurrentTaskID( taskID)) {
            GlobalState.terminateTask();

            if (this.parentActivity != null) {
                this.parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.trxWebServerTerminated();
                    }
                });
            }
        }

        return prepareResponse("OK", Response.Status.OK);
    }

    /**
     * A width of 0 returns the stored page file unchanged; any other width returns a BitmapUtils
     * thumbnail for that width, compressed before base64 encoding.
     */
    private String imageToBase64(Page page, float w) throws FileNotFoundException {
        if( w == 0){
            InputStream is = new FileInputStream(GlobalState.getCurrentBatch().getBatchFolder() + "/" + page.getFileName());
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();


            try {
                while ((bytesRead = is.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                //no-op
            } finally {
                SafeMethods.close(is);
            }

            return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
        }
        else {
            byte[] imgData = BitmapUtils.compressToBytes(BitmapUtils.getPageThumb(page, w, BitmapUtils.ThumbSizeApprox.TS_EXACTLY));
            return Base64.encodeToString(imgData, Base64.DEFAULT);
        }
    }

    private Response getImage( Map<String, String> parms) {

        String taskID = extractStringKWord("TASKID", parms);
        if( !isCurrentTaskID( taskID))
            return prepareResponse("Error: not supported", Response.Status.NOT_FOUND);

        final String pageUuid = extractStringKWord("PAGEUUID", parms);
        if (pageUuid != null) {
            // A missing or unparsable width becomes 0, which selects the full-size file.
            float w = extractFloatKWord("WIDTH", parms);
            for (Page page : GlobalState.getCurrentBatch().getPages()) {
                if (page.getUuid().equals(pageUuid)) {
                    try {
                        TrxWebServerImage image = new TrxWebServerImage(imageToBase64(page, w));
                        return prepareResponse(Serializer.serialize(image), Response.Status.OK);
                    } catch (Exception e) {
                        return prepareResponse("Error: not found", Response.Status.NOT_FOUND);
                    }
                }
            }
        }

        // Reached when pageUuid is absent or matches no page of the current batch.
        return prepareResponse("Error: not supported", Response.Status.NOT_FOUND);
    }

    private boolean isCurrentTaskID( String taskID)
    {
        return ((taskID != null) && (taskID.equals(GlobalState.trxTaskID)));
    }

    /**
     * Parameter names match case-insensitively, but kword must already be upper case; the first
     * matching key wins.
     */
    private String extractStringKWord(String kword, Map<String, String> parms) {

        for (String key : parms.keySet()) {
            if (key.toUpperCase().equals(kword)) return parms.get(key);
        }
        return null;
    }

    private float extractFloatKWord(String kword, Map<String, String> parms) {
        String val = extractStringKWord( kword, parms);
        if( val == null)
            return 0;
        try {
            return Float.parseFloat(val);
        }catch (Exception ex){
            return 0f;
        }
    }


}
