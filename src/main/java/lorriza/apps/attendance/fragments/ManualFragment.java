/*
 * Shows the online manual page in a WebView with a progress bar. The cache mode is picked from the
 * current connection first: with an active connected network, pages load normally, and otherwise
 * cached copies are used even if stale.
 */
package lorriza.apps.attendance.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import lorriza.apps.attendance.R;

public class ManualFragment extends Fragment
{
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate( R.layout.activity_view_manual_page, null );

		WebView webView = (WebView)view.findViewById( R.id.webView1 );
		ProgressBar progress = (ProgressBar)view.findViewById( R.id.progressBar1 );
		
        //check network connection
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService( Context.CONNECTIVITY_SERVICE );
        // With no connectivity service, no active network, or a network that is not connected, the
        // else branch uses LOAD_CACHE_ELSE_NETWORK. That mode still fetches from the network when
        // nothing is cached.
        if( connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected() )
        	webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
        else
        	webView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
		
        webView.getSettings().setJavaScriptEnabled( true );

        // The client shows the progress bar until the page finishes and keeps clicked links in
        // this WebView. It must be set before loadUrl, so the first page is covered too.
        webView.setWebViewClient( new ProgressWebViewClient(progress) );
        
        webView.loadUrl( "https://help-pages.example/p/manual.html" );
        
		
		return view;
	}
	
	
}
