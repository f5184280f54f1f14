/*
 * A WebViewClient that shows a progress bar from construction until a page finishes loading. It
 * also keeps every link the user follows inside the same WebView.
 */
package lorriza.apps.attendance.fragments;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class ProgressWebViewClient extends WebViewClient{

	private ProgressBar progressBar;
	
	public ProgressWebViewClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
		// Shown at construction, so the client should be created just before a load starts.
		progressBar.setVisibility( View.VISIBLE );
	}
	
	 @Override
     public void onPageFinished( WebView view, String url ) {
           super.onPageFinished(view, url);
           progressBar.setVisibility( View.GONE );
     }
	 
	@Override
    public boolean shouldOverrideUrlLoading( WebView wvView, String sUrl ) {
       wvView.loadUrl( sUrl );
       // Loading the URL itself and returning true keeps navigation inside this WebView.
       return true;
    }

}
