/*
 * Keeps one process-wide wrapper around the private "BL_PREFERENCES" store, which holds counters,
 * identifiers, tagged strings and first-launch data. Building the instance reads the stored
 * first-open flag and clears it at once, keeping the old value in memory. It stamps the first-open
 * time only when that flag was still unset. Every setter writes through the shared editor with
 * apply.
 */
package com.welmevel.sup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SupUserPreferences {

    /** instance **/
    private static SupUserPreferences instance;
    /**
     * In-memory copy of the flag as read at construction; it stays true for the whole run in which
     * the stored flag was absent, even though storage already says false.
     */
    private Boolean isFirstOpen = false;

    /** Storage **/
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /** Singleton **/
    private SupUserPreferences(){
        // The first getInstance call reaches the application context through
        // MainActivity.getInstance().
        preferences = MainActivity.getInstance().getApplicationContext().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // The flag must be read before the check below, otherwise the first-open time would never
        // be stamped.
        setupFirstOpening();
        if(getFirstOpen()){
            setFirstOpenTime();
        }
    }

    public static SupUserPreferences getInstance(){
        if(instance == null) {
            instance = new SupUserPreferences();
        }
        return instance;
    }

    /** Setup all preferences data **/
    private void setupFirstOpening(){
        // is first open??
        setFirstOpen(preferences.getBoolean("isFirstOpen",true));
        // set App no more in firstOpen state
        editor.putBoolean("isFirstOpen",false).apply();
    }

    /** getter and setter **/

    public Boolean getFirstOpen() {
        return isFirstOpen;
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls and later runs return
     * the same string.
     */
    public String getBLUniqueID(){
        String ID = preferences.getString("uniqueID",null);
        if(ID == null){
            ID = UUID.randomUUID().toString();
            editor.putString("uniqueID", ID).apply();
        }
        return ID;
    }

    private void setFirstOpenTime(){
        editor.putLong("firstOpenTime",System.currentTimeMillis()).apply();
    }

    public long getFirstOpenTime(){
        // Returns 0 when no first-open time was ever stored.
        return preferences.getLong("firstOpenTime",0);
    }

    private void setFirstOpen(Boolean firstOpen) {
        isFirstOpen = firstOpen;
    }

    public int getURLLoadCount(){
        return preferences.getInt("urlLoadCount",0);
    }

    public void setURLLoadCount(int urlLoadCount){
        editor.putInt("urlLoadCount",urlLoadCount).apply();
    }

    public int getPurchaseCount(){
        return preferences.getInt("purchaseCount",0);
    }

    public void setPurchaseCount(int purchaseLoadCount){
        editor.putInt("purchaseCount",purchaseLoadCount).apply();
    }

    public void setString(String tag, String string){
        editor.putString(tag, string).apply();
    }

    public String getString(String tag){
        // Absent tags read as the empty string rather than null.
        return preferences.getString(tag, "");
    }

    public void setGAID(String tag){
        editor.putString("GAID", tag).apply();
    }

    public String getGAID(){
        return preferences.getString("GAID", "");
    }

    // last gameId that was already tried to init
    public void setLastAttemtedGameID(String tag){
        setString("lastAttemtedGameID", tag);
    }

    public String getLastAttemtedGameID(){
        return getString("lastAttemtedGameID");
    }
}
