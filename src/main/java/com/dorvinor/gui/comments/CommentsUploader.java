/*
 * Posts one comment on an image to the server on a background task, signing the request with the
 * logged-in user's id and key from the global settings. It reports start, success or failure to a
 * listener on the UI thread. Only one upload runs at a time: a call made while one is pending or
 * running is dropped, not queued.
 */
package com.dorvinor.gui.comments;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerAPI;

public class CommentsUploader {
	
	public interface CommentsUploaderListener {

		public void onUploadCommentStart();

		public void onUploadCommentDone();

		public void onUploadCommentError(String errorMessage);
	}
	
	private Context				mContext;
	private String 				mImageId;
	private CommentsUploaderListener	mListener;
	private AsyncUploader 		mAsyncUploader;
	
    // ---------------------------------------------------------------------------
	public CommentsUploader( String imageId, CommentsUploaderListener listener, Context c )
	{
		mImageId  = imageId;
		mContext  = c;
		mListener = listener;
	}
		
    // ---------------------------------------------------------------------------
	public void uploadNewComment( String body )
	{
		// The body of a dropped call is discarded, so a caller that needs the comment sent must
		// wait for the done or error callback before calling again.
		if ( ( mAsyncUploader == null ) || ( mAsyncUploader.getStatus() == AsyncTask.Status.FINISHED ) )
		{
			mAsyncUploader = new AsyncUploader( body );
			mAsyncUploader.execute();
		}
	}
		
    // ---------------------------------------------------------------------------
    // Upload asynchronously.
    // ---------------------------------------------------------------------------
    private class AsyncUploader extends AsyncTask< Void, Void, Boolean > 
    {
    	private String 	 mErrorMessage = "";
    	private String	 mBody	  	   = "";


    	public AsyncUploader( String body )
    	{
    		mBody = body;
    	}

    	//-----------------------------------------------------------------------------------------------------
    	protected void onPreExecute(){
    		mListener.onUploadCommentStart();
    	}
    	
        // ---------------------------------------------------------------------------
    	protected Boolean doInBackground(Void... params) 
    	{
    		ServerAPI server   = ServerAPI.getInstance( mContext );
    		GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings( mContext );
    		// The user's id and key are read when the task runs, so the values current at send
    		// time are used.
    		ServerAPI.ServerData data =
    				server.sendComment( 
    						gs.getUserUid(),
    						gs.getUserKey(),
    						mImageId,
    						mBody );
    						
    		// Any status other than "ERR" counts as success.
    		Boolean res = true;
    		
    		if ( data.status.equals( "ERR" ) ){
    			res = false;
    			mErrorMessage = data.message;
    		}
    		
    		return res;
    	}
    	
        // ---------------------------------------------------------------------------
    	protected void onPostExecute( Boolean result ) {
    		// A server message of "denied" reaches the listener as "Error: denied".
    		if ( result )
    			mListener.onUploadCommentDone();
    		else
    			mListener.onUploadCommentError( "Error: " + mErrorMessage );
    	}
    }
    
    // ---------------------------------------------------------------------------
	public void onDestroy() {
		// A cancelled upload skips onPostExecute, so neither the done nor the error callback
		// fires, even though a request already underway may still reach the server.
		if ( mAsyncUploader != null ) {
			mAsyncUploader.cancel( false );
			mAsyncUploader = null;
		};
		mListener = null;
		
	}
	
}
