/*
 * Supplies the app-specific hooks for SplashScreenBase: a share-popup launch count, a database
 * reset on upgrade, the login decision, and the login, home and district screens to open.
 */
package com.melnofen.community.rocktwp;

import android.content.Intent;
import android.os.Bundle;

import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.SplashScreenBase;
import net.parentlink.common.model.Data;
import net.parentlink.common.util.VolleyFuture;

public class SplashScreen extends SplashScreenBase{
	@Override
	public void onCreate(Bundle b){
        super.onCreate(b);
        // Launches are counted only until SharePopupShown is true; after that the count is left as
        // it stands.
        if (!SettingsManager.getBoolean(Setting.SharePopupShown, false)) {
        	int launches = SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0);
            launches++;
            PLLog.debug("** Share Popup Launch Count: " + launches);
            SettingsManager.setInteger(Setting.SharePopupLaunchCount, launches);
        }
	}
	@Override
	protected void setup(){
		Data.resetDatabaseOnUpgrade();
	}
	@Override 
	protected Boolean checkNeedsLogin(){

		// The organization info is refreshed only when there is a valid virtual host, the network
		// is on and the school info is stale; otherwise the decision below uses what is already
		// stored.
		if(PLUtil.validateString(PLUtil.getVirtualHost()) && 
				PLUtil.isNetworkOn() &&
					PLUtil.isResourceStale(net.parentlink.common.PLUtil.Resource.SCHOOL_INFO)){ 
			Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<>()).getOrNull());
		}

		// Login is needed when it is forced or when public info is disabled.
		return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
	}
	@Override
	protected void goToLogin(){
		Intent i = new Intent(this, Login.class);
		// The login screen is told to hide its back option.
		i.putExtra("hideBack", true);
		startActivity(i);
	}
	@Override
	protected void goToHomeScreen(){
		Intent i = new Intent(this, HomeScreen.class);
		startActivity(i);
	}
	@Override
	protected void goToChooseDistrict(){
		Intent i = new Intent(this, ChooseDistrict.class);
		startActivity(i);
	}

}
