/*
 * Callback contract delivering user info as a JSON object and a numeric user id.
 */
package com.solvalio.android;

import org.json.JSONObject;

public interface eMMaUserInfoInterface
{
    public abstract void OnGetUserInfo (JSONObject jsonUserInfo);

    public abstract void OnGetUserID(int userID);
}
