/*
 * Shows an information page in a WebView, plus a login button while no access token is stored. The
 * button starts the OAuth screen and finishes the host activity. onResume sets the action bar
 * title and hides the button once a token exists. The options menu adds a mail item that opens a
 * send chooser with a fixed recipient and subject.
 */
package at.matthias.fluer.geocachingwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class InfoFragment extends Fragment implements View.OnClickListener{
	
	WebView webView;
	public static String filename = "MySharedString";
    SharedPreferences someData;
    String token = "";
    Button login;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.infofragment, container, false);
        
        MainActivity.enabeleDrawer(true);
        
        // Same preferences file name as the other classes, so a token saved elsewhere under
        // accesstoken is read here.
        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        
        token = someData.getString("accesstoken", "");
        
        login = view.findViewById(R.id.login);
    	login.setOnClickListener(this);
    	
    	// The button is only made visible here; hiding it is left to onResume, which runs after
    	// this and on each return to the fragment.
    	if (token.equals("") || token ==null){
        	login.setVisibility(View.VISIBLE);
        }
		
		webView = view.findViewById(R.id.infowebview);
		
		// JavaScript is turned on for the loaded page, whose address comes from the info_url
		// string resource.
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings();
		
    	webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lime50));
    	
		webView.loadUrl(getResources().getString(R.string.info_url));
		
		// Required so that onCreateOptionsMenu is called and the mail item appears.
		setHasOptionsMenu(true);
		
        return view;
    }
    

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.login:
				startActivity(new Intent(getActivity(),OAuth.class));
				// Finishing the host activity means that going back from the login screen does not
				// return here.
				getActivity().finish();
			break;
		
	    }
		
	}
	
	@Override
    public void onResume()
    {
        // The title is the seventh entry of MainActivity.menuItems and is set only when the
        // activity has an action bar.
        if (null != getActivity().getActionBar()) 
        	getActivity().getActionBar().setTitle(MainActivity.menuItems.get(6));
       
        if (!someData.getString("accesstoken", "").equals("")){
        	login.setVisibility(View.GONE);
        }
        
        super.onResume();
    }
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu,@NonNull MenuInflater inflater){
		inflater.inflate(R.menu.info, menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item){
		if (item.getItemId() == R.id.mail){
			sendMail();
	      	
	      	return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void sendMail() 
	{
		Intent mail = new Intent(android.content.Intent.ACTION_SEND);
		mail.setType("plain/text");
		mail.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "support@mail.example" });
		mail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact Geocaching App Android");
		mail.putExtra(android.content.Intent.EXTRA_TEXT, "");
		// The chooser lets the user pick a mail app; its title is the menu_info string.
		this.getActivity().startActivity(Intent.createChooser(mail, getResources().getString(R.string.menu_info)));
	}

}
