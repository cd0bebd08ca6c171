/*
 * Shows the instructions layout with a login button that is visible while no access token is
 * stored and hidden on resume once one exists. Tapping the button opens the OAuth screen and
 * finishes the host activity.
 */
package at.matthias.fluer.geocachingwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class InstructionFragment extends Fragment implements View.OnClickListener{
	
	public static String filename = "MySharedString";
    SharedPreferences someData;
    
    String token = "";
    
    Button login;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.instructionsfragment, container, false);
        
        MainActivity.enabeleDrawer(true);

        someData = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        token = someData.getString("accesstoken", "");
        
        login = view.findViewById(R.id.login);
        
        login.setOnClickListener(this);
        
        // Only shows the button; onResume hides it when a token is found later.
        if (token.equals("") || token ==null){
        	login.setVisibility(View.VISIBLE);
        	
        }
		
        return view;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login:
			startActivity(new Intent(getActivity(),OAuth.class));
			// Finishing the activity means that going back from the login screen does not come
			// back here.
			getActivity().finish();
		break;
	
		}
		
	}
	
	@Override
    public void onResume()
    {
        // Uses the sixth entry of MainActivity.menuItems as the title, and only when an action bar
        // exists.
        if (null != getActivity().getActionBar()) 
        	getActivity().getActionBar().setTitle(MainActivity.menuItems.get(5));
        
        if (!someData.getString("accesstoken", "").equals("")){
        	login.setVisibility(View.GONE);
        }
        
        super.onResume();
    }

}
