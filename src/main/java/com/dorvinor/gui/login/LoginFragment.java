/*
 * One fragment holds both a sign-in form and a sign-up form, and it switches between them by
 * toggling the visibility of two scroll views and their button bars. Sign-in and sign-up each run
 * ServerAPI calls in an AsyncTask, and a successful sign-up at once starts a sign-in with the
 * stored name and password. While a request runs, lockButton disables the buttons, shows the
 * progress bar and pins the orientation. unlockButton undoes this and, once GlobalSettings reports
 * a login, leaves the form in a way that depends on the host activity. Which form is showing
 * survives recreation through a saved boolean.
 */
package com.dorvinor.gui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.menu.MenuFragment;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerAPI.ServerSignInInfo;

public class LoginFragment extends BaseFragment {
    /**
     * The two alternative forms; switchToSignIn and switchToSignUp always leave exactly one
     * visible, and onSaveInstanceState reads mSignInLay to tell which.
     */
    private ScrollView mSignInLay;
    private ScrollView mSignUpLay;
    private RelativeLayout mSignInBt;
    private RelativeLayout mSignUpBt;
    private RelativeLayout mRegBt;
    private RelativeLayout mCancelBt;
    /**
     * Button bars paired with each form, switched together with the forms.
     */
    private LinearLayout mLoginBtLay;
    private LinearLayout mRegBtLay;
    private EditText mSignInMail;
    private EditText mSignInPass;
    private EditText mSignUpMail;
    private EditText mSignUpPass;
    private EditText mSignUpName;
    private EditText mSignUpFullName;
    private ProgressBar mProgressBar;
    private RelativeLayout mTermOfUse;
    private RelativeLayout mRecoverBt;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflated without a parent, so the container is not used here; the fragment framework
        // attaches the returned view itself.
        View v = inflater.inflate(R.layout.signin_lay, null);
        
        mSignInLay = (ScrollView) v.findViewById(R.id.login_lay);
        mSignUpLay = (ScrollView) v.findViewById(R.id.registration_lay);
        mSignInBt = (RelativeLayout) v.findViewById(R.id.login_ok);
        mRegBt = (RelativeLayout) v.findViewById(R.id.login_reg);
        mSignUpBt = (RelativeLayout) v.findViewById(R.id.registration_ok);
        mCancelBt = (RelativeLayout) v.findViewById(R.id.registration_cancel);
        mSignInMail = (EditText) v.findViewById(R.id.login_mail);
        mSignInPass = (EditText) v.findViewById(R.id.login_pass);
        mSignUpMail = (EditText) v.findViewById(R.id.registration_mail);
        mSignUpPass = (EditText) v.findViewById(R.id.registration_pass);
        mSignUpName = (EditText) v.findViewById(R.id.registration_name);
        mSignUpFullName = (EditText) v.findViewById(R.id.registration_fullname);
        mProgressBar = (ProgressBar) v.findViewById(R.id.login_progress);
        mTermOfUse = (RelativeLayout) v.findViewById(R.id.registration_terms);
        mRecoverBt = (RelativeLayout) v.findViewById(R.id.login_recover);
        
        mLoginBtLay = (LinearLayout) v.findViewById(R.id.login_button_lay);
        mRegBtLay = (LinearLayout) v.findViewById(R.id.reg_button_lay);
        
        // Sign-in is the default form. This call touches the views and sets the title, so it must
        // come after every lookup above.
        switchToSignIn();
        
        if (savedInstanceState != null) {
            // A missing key reads as false and would reopen on sign-up, but onSaveInstanceState
            // always writes it.
            boolean state = savedInstanceState.getBoolean("state_signin");
            if (!state) {
                switchToSignUp();
            }
        }
        
        setupButton();
        
        return v;
    }
    
    private void setupButton() {
        mSignInBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new task, because an AsyncTask can run only once. The
                // parameters go in the order mail, password.
                AsyncSignin loginTask = new AsyncSignin(getActivity());
                loginTask.execute(mSignInMail.getText().toString(), mSignInPass.getText().toString());
            }
        });
        mSignUpBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncSignup regTask = new AsyncSignup(getActivity());
                // The order must match AsyncSignup.doInBackground: name, mail, full name,
                // password.
                regTask.execute(mSignUpName.getText().toString(), 
                                mSignUpMail.getText().toString(), 
                                mSignUpFullName.getText().toString(), 
                                mSignUpPass.getText().toString());
            }
        });
        mRegBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSignUp();
            }
        });
        mCancelBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               switchToSignIn();
            }
        });
        mTermOfUse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opens in whatever app handles ACTION_VIEW for it; startActivity throws
                // ActivityNotFoundException if no app does.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                          Uri.parse("http://photo-portal.example/terms"));
                startActivity(browserIntent);
            }
        });
        mRecoverBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                                                  Uri.parse("http://photo-portal.example/recover"));
                startActivity(browserIntent);
            }
        });
    }
    
    /**
     * The host is cast to SherlockFragmentActivity to set the title, so this fragment can only
     * live in such an activity.
     */
    private void switchToSignIn() {
        mSignUpLay.setVisibility(View.GONE);
        mSignInLay.setVisibility(View.VISIBLE);
        mLoginBtLay.setVisibility(View.VISIBLE);
        mRegBtLay.setVisibility(View.GONE);
        ((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.signin_title));
    }
    private void switchToSignUp() {
        mSignInLay.setVisibility(View.GONE);
        mSignUpLay.setVisibility(View.VISIBLE);
        mLoginBtLay.setVisibility(View.GONE);
        mRegBtLay.setVisibility(View.VISIBLE);
        ((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.signup_title));
    }
    
    /**
     * Registers a user off the main thread. Results pass from doInBackground to onPostExecute
     * through fields, which AsyncTask publishes to the main thread.
     */
    private class AsyncSignup extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private String mErrorMessage = "";
        private String mMessage = "";
        /**
         * Kept so the follow-up sign-in can reuse them; mUserName is the first parameter, the
         * registration name, not the mail.
         */
        private String mUserName = "";
        private String mUserPass = "";
        
        public AsyncSignup(Context ctx) {
            mContext = ctx;
        }
        
        @Override
        protected void onPreExecute() {
            lockButton();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ServerAPI server = ServerAPI.getInstance(mContext);
            ServerAPI.ServerData ret = server.signUp(params[0],
                                                     params[1],
                                                     params[2], 
                                                     params[3]);
            
            mUserName = params[0];
            mUserPass = params[3];
            
            // Only the exact status ERR counts as failure, and any other status is treated as
            // success.
            if (ret.status.equals("ERR")) {
                mErrorMessage = ret.message;
                return false;
            } else {
                mMessage = ret.message;
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the sign-in it starts keeps the form locked until it ends.
            if (result) {
                onRegistrationOK(mMessage);
            } else {
                onError(mErrorMessage);
                unlockButton();
            }
        }

        private void onRegistrationOK(String message) {
            if (!isAdded()) return; // the form was left meanwhile
            // Signs in with the registration name as the login and the password just registered;
            // its onPreExecute locks the already locked form again.
            AsyncSignin loginTask = new AsyncSignin(getActivity());
            loginTask.execute(mUserName, mUserPass);
        }

        private void onError(String mErrorMessage) {
            Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Sends the login and password to ServerAPI.signIn and, on success, stores the returned uid
     * and key in GlobalSettings, which unlockButton then reads.
     */
    private class AsyncSignin extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private ServerSignInInfo mInfo;
        private String mErrorMessage = "";
        private String mUserName = "";
        
        public AsyncSignin(Context ctx) {
            mContext = ctx;
        }
        
        @Override
        protected void onPreExecute() {
            lockButton();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ServerAPI server = ServerAPI.getInstance(mContext);
            ServerAPI.ServerData ret = server.signIn(params[0], 
                                                     params[1]);
            
            mUserName = params[0];
            
            if (ret.status.equals("ERR")) {
                mErrorMessage = ret.message;
                return false;
            } else {
                // On replies that are not errors, asset must be a ServerSignInInfo, or this cast
                // throws on the worker thread.
                mInfo = (ServerSignInInfo) ret.asset;
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The login is stored before unlockButton runs, because unlockButton checks isLogin to
            // decide whether to leave the form. Swapping the order would keep the user on the form
            // after a good sign-in.
            if (result) {
                onSigninOK(mInfo, mUserName);
            } else {
                onError(mErrorMessage);
            }
            unlockButton();
        }

        private void onSigninOK(ServerAPI.ServerSignInInfo info, String userName) {
            GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
            // Saves the uid, the key and the entered login name as the signed-in account.
            gs.setLoginOK(info.uid, info.key, userName);
        }

        private void onError(String mErrorMessage) {
            Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Cancel and register are disabled too, so the form cannot switch while a request runs; the
     * recover and terms buttons stay active.
     */
    public void lockButton() {
        lockRotate();
        mProgressBar.setVisibility(View.VISIBLE);
        mSignInBt.setClickable(false);
        mSignUpBt.setClickable(false);
        mCancelBt.setClickable(false);
        mRegBt.setClickable(false);
    }
    /**
     * Called after every sign-in and after a failed sign-up. Whenever the global login state is
     * set, it leaves the form. In MainActivity it refreshes the menu and switches content; in
     * LoginActivity it finishes. Any other host stays on the form.
     */
    private void unlockButton() {
        if (!isAdded()) return; // the form was left while the request ran
        mProgressBar.setVisibility(View.GONE);
        mSignInBt.setClickable(true);
        mSignUpBt.setClickable(true);
        mCancelBt.setClickable(true);
        mRegBt.setClickable(true);
        
        if (Logger.LOGGER_CLASS_TYPE_PROFILE) Logger.i("LoginFragment", "Login = " + GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin());
        
        if (GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin()) {
            if(getActivity() instanceof MainActivity) {
                Toast.makeText(getActivity(), getResources().getString(R.string.login_successful), Toast.LENGTH_LONG).show();
                
                // The menu is found by its container id, and when it is absent only the add-button
                // update is skipped.
                MenuFragment fr = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
                if (fr != null) {
                    fr.setLoginingAddButton();                
                }
                ((MainActivity)getActivity()).switchContent(MenuFragment.LEFT_MENU_ITEM_PROFILE);
            } else if (getActivity() instanceof LoginActivity) {
                Toast.makeText(getActivity(), getResources().getString(R.string.login_successful), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
        // Orientation is released on every path past the isAdded check, whether or not the login
        // succeeded.
        unlockRotate();
    }
    
    // Keep the current orientation while a request is running
    private void lockRotate() {
        // Any other orientation value falls through without pinning, so the screen can still
        // rotate during the request.
        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
    }
    }
    private void unlockRotate() {
        // UNSPECIFIED hands the choice back to the system rather than restoring any earlier
        // request.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records true while the sign-in form is showing; onCreateView switches to sign-up only
        // when this is false.
        boolean state = mSignInLay.getVisibility() == View.VISIBLE;
        
        outState.putBoolean("state_signin", state);
        
        super.onSaveInstanceState(outState);
    }
    
}
