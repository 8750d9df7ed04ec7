/*
 * Checks whether the GPS location provider is enabled and, if not, asks the user in a dialog.
 * Callers set the two callbacks fluently, then call run(). Pressing Settings runs the off
 * callback, while Cancel or dismissing the dialog runs the on callback.
 */
package com.brilabex.drive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

public class GpsCheck
{
    /**
     * Both callbacks default to no-ops, so run() works even if a setter is skipped.
     */
    Runnable m_rIfOn = new Runnable(){ public void run(){}; };
    Runnable m_rIfOff = new Runnable(){ public void run(){}; };
    Context context;

	GpsCheck(Context a_context)
		{ context = a_context; }

    GpsCheck isTurnedOn(Runnable a_r) { m_rIfOn = a_r; return this; }

    GpsCheck isTurnedOff(Runnable a_r) { m_rIfOff = a_r; return this; }

    void run()
        {
        // When GPS is already on, no dialog appears and the on callback runs at once, inside
        // run().
        if(!isGpsOn())
	
                new AlertDialog.Builder( context )
                .setTitle(R.string.gps_alert_title)
                .setMessage(R.string.gps_alert_message)
                .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int dummy) { m_rIfOff.run(); }
                    })
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int dummy) { m_rIfOn.run(); }
		    })
                .setOnCancelListener( new DialogInterface.OnCancelListener(){
                    // Back-press or outside-touch dismissal is treated the same as Cancel.
                    public void onCancel(DialogInterface dlg) { m_rIfOn.run(); }
                    })
                .show()
            ;
        else
            m_rIfOn.run();
        }

    Boolean isGpsOn()
    {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If the provider query throws, false is returned, so run() also shows the GPS prompt
        // behind the error dialog.
        Boolean enabled = false;
        try
            { enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch(Exception e)
            {
            new AlertDialog.Builder( context )
                .setTitle("Internal Error.")
                .setMessage(e.getMessage())
                .setPositiveButton("exit",
                    new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int dummy) { System.exit(-1); }
                    })
                .show()
                ;
            }
        return enabled;
    }

}
