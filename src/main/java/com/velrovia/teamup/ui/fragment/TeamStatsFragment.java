/*
 * Shows the selected team's statistics in a WebView, from a stats page URL that carries the team
 * id, the session and the backend endpoint. getInstance captures the team selected in the
 * application and onCreate reads it back. onCreateView and onViewCreated wire the WebView, its two
 * clients and the swipe layout, and every onResume or swipe calls onRefresh. onRefresh shows a
 * loading notice, loads or reloads the page and turns the spinner on; the Chrome client turns it
 * off at full progress. The WebView client's error callbacks pass a Dutch message to showError,
 * which stays on screen until the next refresh hides it.
 */
package com.velrovia.teamup.ui.fragment;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.ui.widget.TeamUpSwipeRefreshLayout;
import com.velrovia.teamup.util.L;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Displays stats of a specified team
 */
public class TeamStatsFragment extends Fragment implements TeamUpTabPage, SwipeRefreshLayout.OnRefreshListener {

    // Keys for Bundle arguments
    private static final String TEAM_LOCAL_ID = "team_local_id";

    /**
     * Created in onCreate on the main thread's looper; onRefresh posts the loading notice through
     * it.
     */
    private Handler uiHandler;

    private TeamUpSwipeRefreshLayout swipeRefreshLayout;
    private TextView txtError;
    private WebView webView;
    /**
     * Team local id from the arguments. It may be null, and String.format then writes it into the
     * URL as the text null.
     */
    private String teamId;

    /**
     * Turns WebView failures into Dutch messages for the user. Each callback logs its arguments
     * and hands a message to showError, which shows txtError and blanks the page.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            L.d( "onReceivedError() called with: view = {0}, errorCode = {1}, description = {2}, failingUrl = {3}",
                    view, errorCode, description, failingUrl);

            webView.loadUrl("about:blank");

            String message;

            // Codes are grouped by what went wrong: authentication failures suggest logging in
            // again, and any code not listed falls to the unknown-error message.
            switch( errorCode ) {
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:

                    message = "Kan geen statistieken tonen, we konden ons niet authenticeren op de server. Als deze melding vaker voorkomt, probeer eens opnieuw in te loggen.";
                    break;

                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:

                    message = "Kan geen statistieken tonen, er kon geen beveiligde verbinding tussen de app en de server worden opgezet.";
                    break;

                case WebViewClient.ERROR_TIMEOUT:

                    message = "Kan geen statistieken tonen, de server deed er te lang over om te antwoorden.";
                    break;

                case WebViewClient.ERROR_HOST_LOOKUP:

                    message = "Kon geen verbinding maken met de statistiekenserver, we konden de host niet bereiken.";
                    break;

                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:

                    message = "Kan geen statistieken tonen, de server gaf een antwoord terug dat we niet kunnen weergeven.";
                    break;

                case WebViewClient.ERROR_CONNECT:

                    message = "Kan geen statistieken tonen, de server is nu niet bereikbaar.";
                    break;

                case WebViewClient.ERROR_UNKNOWN:
                default:

                    message = "Kon geen verbinding maken met de statistiekenserver door een onbekende fout.";
                    break;
            }

            showError(message);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The default handling cancels the load, so no page is shown and only the error
            // message remains.
            super.onReceivedSslError(view, handler, error);

            L.d( "onReceivedSslError() called with: view = {0}, handler = {1}, error = {2}", view, handler, error );

            showError("Kan geen statistieken tonen, er kon geen beveiligde verbinding tussen de app en de server worden opgezet.");
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

            super.onReceivedClientCertRequest(view, request);

            L.d( "onReceivedClientCertRequest() called with: view = {0}, request = {1}", view, request );

            showError("Kon geen verbinding maken met de statistiekenserver door een onbekende fout.");
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            // As with the client certificate request above, the default handling cancels the
            // request, so no credentials are sent and the error is shown.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            L.d( "onReceivedHttpAuthRequest() called with: view = {0}, handler = {1}, host = {2}, realm = {3}", view, handler, host, realm );

            showError("Kon geen verbinding maken met de statistiekenserver door een onbekende fout.");
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);

            // Progress runs from 0 to 100, and only a finished load stops the spinner that
            // onRefresh started. The about:blank page that the error paths load also reaches 100,
            // so failures stop the spinner too.
            if( newProgress == 100 ) {
                swipeRefreshLayout.setRefreshing( false );
            }
        }
    };

    /**
     * Stores the team selected in the application, the team whose statistics are shown.
     */
    public static TeamStatsFragment getInstance( Context context ) {

        // The team is read once, here; a later change of the selected team does not reach a
        // fragment that already exists.
        TeamStatsFragment fragment = new TeamStatsFragment();

        Bundle args = new Bundle( 1 );
        args.putString( TEAM_LOCAL_ID, TeamUpApplication.get( context ).getSelectedTeamLiveData().getValue() );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Retained across configuration changes, so teamId and uiHandler survive while
        // onCreateView rebuilds the views.
        setRetainInstance( true );

        Bundle args = getArguments();

        if( args != null ) {
            teamId = args.getString( TEAM_LOCAL_ID );

        } else {
            teamId = null;
        }

        uiHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Cookies are accepted before any page loads, and on API 21 and up third-party cookies are
        // also accepted for this WebView.
        CookieManager.getInstance().setAcceptCookie( true );

        View view = inflater.inflate( R.layout.team_stats_fragment, container, false );

        swipeRefreshLayout = view.findViewById( R.id.swipe_refresh_layout );
        webView = view.findViewById( R.id.webview );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }

        webView.setWebViewClient( webViewClient );
        webView.setWebChromeClient( webChromeClient );

        return view;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        txtError = view.findViewById( R.id.txt_error );

        swipeRefreshLayout.setOnRefreshListener( this );
        swipeRefreshLayout.setView( webView );
        swipeRefreshLayout.setColorSchemeResources(
                R.color.tu_java,
                R.color.tu_copper_canyon,
                R.color.tu_sandy_brown
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume runs a refresh, so returning to the screen always reloads the stats.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        Crouton.cancelAllCroutons();
    }

    private void showError( String errorMessage ) {

        // Every error message ends with the hint to swipe down, and a swipe calls onRefresh again.
        errorMessage += "\nVeeg van boven naar beneden om opnieuw te laden.";

        txtError.setText( errorMessage );
        txtError.setVisibility( View.VISIBLE );

        // Blanking the page keeps a partial or failed page from staying behind the message;
        // txtError stays visible until onRefresh hides it.
        webView.loadUrl( "about:blank" );
    }

    @Override
    public void onRefresh() {

        // The notice is posted to the handler. Existing notices are cleared first so repeated
        // refreshes do not stack them, and onPause cancels any that remain.
        uiHandler.post( new Runnable() {
            @Override
            public void run() {

                Crouton.cancelAllCroutons();
                Crouton.showText( getActivity(), "Statistieken worden geladen, dit kan tot 15 seconden duren...", TeamUpStyle.INFO, R.id.content );
            }
        });

        L.v( "called" );

        // JavaScript, DOM storage and database storage are switched on before every load or reload
        // below.
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setDomStorageEnabled( true );
        webView.getSettings().setDatabaseEnabled( true );

        String endpoint = TeamUpApplication.get( this ).getEndpoint().getUrl();

        // Makes the backend parameter end in a slash. For example, an endpoint ending in api
        // becomes api/, and one already ending in api/ is left as it is.
        if( !endpoint.endsWith( "/" ) ) {

            endpoint += "/";
        }

        String uriFormat = "https://stats.example/app/index.html#/stats?teamId=%s&session=%s&backend=%s";

        // The arguments fill the placeholders in order: team id, session, then the normalised
        // endpoint.
        String uri = String.format( uriFormat, teamId, TeamUpApplication.get( this ).getSession(), endpoint );

        // The session is left out of the log
        L.v( "uri: {0}", String.format( uriFormat, teamId, "***", endpoint ) );

        // A URL equal to the one already loaded means the team, session and endpoint are
        // unchanged, so the page is reloaded; any difference loads the new URL.
        if( !uri.equals( webView.getUrl() ) ) {
            webView.loadUrl( uri );
        } else {
            webView.reload();
        }

        // Showing the WebView and hiding txtError clears any message that showError left from an
        // earlier attempt.
        webView.setVisibility( View.VISIBLE );
        txtError.setVisibility( View.GONE );

        // The spinner is turned on last and turned off by webChromeClient when progress reaches
        // 100.
        swipeRefreshLayout.setRefreshing(true);
    }
}
