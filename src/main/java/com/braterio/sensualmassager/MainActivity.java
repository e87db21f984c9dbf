/*
 * Drives the phone's vibrator as a looping wait-then-vibrate pattern, set from one screen of image
 * buttons. The power button toggles powerbuttonflag. Arrow buttons step a length level and a gap
 * level between 0 and 9, and the volume keys also step the length level. convertlength and
 * convertgap turn each level into milliseconds and a matching picture. Each arrow or volume press
 * while powered ends in buzzon, which cancels any running pattern and starts a new one from
 * gaptime and lengthtime, with buzzflag marking that a pattern is running. The screen also shows a
 * disclaimer when it is created, loads a banner ad and offers menu items for info, a vibrator
 * check, stop and exit.
 */
package com.braterio.sensualmassager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    /**
     * Fetched once in onCreate; every start and cancel of vibration goes through this one
     * instance, so it must be set before any button or key handler runs.
     */
    Vibrator vibrator;
    /**
     * 0 means off and 1 means on; every handler checks it with >0 or <1, so while it is 0 the
     * arrow buttons and volume keys change nothing.
     */
    int powerbuttonflag = 0;
    /**
     * Length level, kept in 0..9 by the increase and decrease handlers; lengthtime holds its value
     * in milliseconds after convertlength runs.
     */
    int length = 0;
    int lengthtime = 0;
    /**
     * Gap level, kept in 0..9 the same way; gaptime holds its value in milliseconds after
     * convertgap runs.
     */
    int gap = 0;
    int gaptime = 0;
    /**
     * Above 0 once buzzon has started a pattern and until buzzoff or buzzon cancels it; buzzoff
     * and onResume act only when it is set.
     */
    int buzzflag = 0;
    /**
     * Checked once in onCreate; only the Accept button of the startup disclaimer raises it.
     */
    int disclaimerflag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The field starts at 0 on a new instance, so the disclaimer is shown whenever this check
        // runs with it still below 1.
        if (disclaimerflag < 1) {

            AlertDialog.Builder disclaimerAlert = new AlertDialog.Builder(MainActivity.this);
            disclaimerAlert.setMessage(R.string.disclaimer_text)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disclaimerflag++;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                            // The dialog is closed and the activity finished before the process is
                            // ended, so EXIT leaves the app entirely rather than just this screen.
                            System.exit(0);
                        }
                    })
                    .setTitle("Disclaimer")
                    .setIcon(R.mipmap.alert)
                    .create();
            disclaimerAlert.show();
        }


        // The AdView comes from the layout, and a default request with no extra targeting is
        // loaded into it.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

    }

    //reassign keys

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent pressedkey) {

        // Only the two volume keys are taken over; returning true marks them handled, so the
        // system volume change does not happen, and every other key goes to the default handling.
        switch (keyCode) {


            case KeyEvent.KEYCODE_VOLUME_DOWN: {

                volumedown();
                // don't play sound another time so return true
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {

                volumeup();
                // don't play sound another time so return true
                return true;
            }

            default: {

                return super.onKeyDown(keyCode, pressedkey);
            }

        }

    }


    /**
     * Runs the same steps as presslengthdecreasebutton: when powered, it lowers length by one if
     * above 0, turns the arrow red at 0 and restarts the pattern; when off, it does nothing but
     * still consumes the key.
     */
    private void volumedown() {

        if(powerbuttonflag>0) {

        ImageView lengthincreasebuttoniv = findViewById(R.id.lengthincreasebutton);
        lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);
        }

        ImageView lengthdecreasebuttoniv=findViewById(R.id.lengthdecreasebutton);
        if(powerbuttonflag>0&&length>0) {
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);

            length--;
            convertlength();
        }
        // Checked after the decrement, so going from 1 to 0 both shortens the level and marks the
        // left arrow red in the same press.
        if(powerbuttonflag>0&&length<1) {
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }

    }


    /**
     * Runs the same steps as presslengthincreasebutton, bound to the volume-up key instead of the
     * on-screen arrow.
     */
    private void volumeup() {

        if(powerbuttonflag>0) {

            ImageView lengthdecreasebuttoniv = findViewById(R.id.lengthdecreasebutton);
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);
        }

        ImageView lengthincreasebuttoniv=findViewById(R.id.lengthincreasebutton);
        if(powerbuttonflag>0&&length<9) {
            lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);

            length++;
            convertlength();
        }
        if(powerbuttonflag>0&&length>8) {
            lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }

    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each case below falls through to the super call at the end, so the menu handling here
        // never reports the item as consumed itself.
        switch (id) {

            case R.id.menu_about:

                AlertDialog.Builder myAlert = new AlertDialog.Builder(MainActivity.this);


                myAlert.setMessage(R.string.alert_text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle("Thanking you")
                        .setIcon(R.mipmap.ic_info_outline_white_48dp)
                        .create();
                myAlert.show();

                break;

            // Shows whether the device reports a vibrator; see checkvibrate for what each answer
            // does.
            case R.id.menu_check:

                checkvibrate();

                break;

            // Same dialog as at startup, but Accept here only dismisses and leaves disclaimerflag
            // unchanged.
            case R.id.menu_disclaimer:

                AlertDialog.Builder disclaimerAlert = new AlertDialog.Builder(MainActivity.this);
                disclaimerAlert.setMessage(R.string.disclaimer_text)
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               dialog.cancel();
                                finish();
                                System.exit(0);
                            }
                        })
                        .setTitle("Disclaimer")
                        .setIcon(R.mipmap.alert)
                        .create();
                disclaimerAlert.show();

                break;

            // Powers off and cancels the pattern but keeps length and gap, so the next power-on
            // resumes with the same levels.
            case R.id.menu_stop:

                poweroff();
                buzzoff();

                break;

            // Stops vibration before ending the process, because a looping pattern would otherwise
            // be left to the vibrator service.
            case R.id.menu_exit:

                poweroff();
                buzzoff();
                finish();
                System.exit(0);

                break;


            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When the device reports a vibrator, the dialog only informs. When it does not, the dialog's
     * only button finishes the activity and ends the process, since nothing else on this screen
     * can work without one.
     */
    private void checkvibrate() {

        if(vibrator.hasVibrator()) {

            AlertDialog.Builder hasVibratorAlert = new AlertDialog.Builder(MainActivity.this);
            hasVibratorAlert.setMessage(R.string.has_vibrator)
                    .setPositiveButton("SUPERB", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle("Device Check")
                    .setIcon(R.mipmap.ic_vibration_white_48dp)
                    .create();
            hasVibratorAlert.show();

        } else{
            AlertDialog.Builder noVibratorAlert = new AlertDialog.Builder(MainActivity.this);
            noVibratorAlert.setMessage(R.string.hasnt_vibrator)
                    .setPositiveButton("SORRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            System.exit(0);
                        }
                    })
                    .setTitle("Device Check")
                    .setIcon(R.mipmap.ic_warning_white_48dp)
                    .create();
            noVibratorAlert.show();

        }

    }

    /**
     * Cancels only when buzzflag shows a running pattern, then clears it so a second call does
     * nothing.
     */
    private void buzzoff() {

        if(buzzflag>0) {

            vibrator.cancel();
            buzzflag=0;
        }

    }


    /**
     * Resets the power flag and puts every control back to its blue or neutral picture. It neither
     * stops vibration nor changes length and gap, so callers pair it with buzzoff, and
     * presspowerbutton restores the level pictures through convertlength and convertgap on the
     * next power-on.
     */
    private void poweroff() {

        ImageView powerbuttoniv=findViewById(R.id.powerbutton);
        powerbuttoniv.setImageResource(R.drawable.poweroff);
        powerbuttonflag=0;

        ImageView lengthincreasebuttoniv=findViewById(R.id.lengthincreasebutton);
        lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightblue100);

        ImageView lengthdecreasebuttoniv=findViewById(R.id.lengthdecreasebutton);
        lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftblue100);

        ImageView gapincreasebuttoniv=findViewById(R.id.gapincreasebutton);
        gapincreasebuttoniv.setImageResource(R.drawable.arrowrightblue100);

        ImageView gapdecreasebuttoniv=findViewById(R.id.gapdecreasebutton);
        gapdecreasebuttoniv.setImageResource(R.drawable.arrowleftblue100);

        ImageView lengthbuttoniv=findViewById(R.id.lengthbutton);
        lengthbuttoniv.setImageResource(R.drawable.heartblue);

        ImageView gapbuttoniv=findViewById(R.id.gapbutton);
        gapbuttoniv.setImageResource(R.drawable.gap145);

    }


    /**
     * The View parameter matches the signature a layout onClick attribute needs; the dialog text,
     * title and button here are fixed literals.
     */
    public void showAbout(View view) {

        AlertDialog.Builder myAlert = new AlertDialog.Builder(this);

        myAlert.setMessage("Message")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setTitle("Title")
                .setIcon(R.mipmap.alert)
                .create();
        myAlert.show();


    }

    /**
     * Toggles between on and off. Turning on always restarts vibration with the current levels;
     * turning off resets the pictures and cancels the pattern.
     */
    public void presspowerbutton(View view) {

        ImageView powerbuttoniv=findViewById(R.id.powerbutton);

        if (powerbuttonflag<1) {
            powerbuttoniv.setImageResource(R.drawable.poweron);
            powerbuttonflag=1;
            // Both conversions must run before buzzon, which reads gaptime and lengthtime. On the
            // first power-on both levels are 0, giving a gap of 0 and an on-phase of 600000 ms.
            convertlength();
            convertgap();
            buzzon();
        }

        else {

            poweroff();
            buzzoff();
        }

    }

    /**
     * Cancels any pattern already running before starting the new one, so a level change replaces
     * the old rhythm instead of being ignored while it runs.
     */
    private void buzzon() {

        if (buzzflag>0) {
            vibrator.cancel();
            buzzflag=0;
        }

        buzzflag++;
        // In a Vibrator pattern the first value is the wait before turning on and the second is
        // the time on. For example, gap 2 and length 3 give {250, 500}: wait 250 ms, vibrate 500
        // ms.
        long[] pattern = {gaptime, lengthtime};

        // A repeat index of 0 loops the whole pattern from its start until cancel is called, so
        // one call keeps the motor cycling indefinitely.
        vibrator.vibrate(pattern, 0);

    }

    /**
     * Maps gap levels 1 to 9 onto pause lengths from 125 to 2000 ms and sets the matching numbered
     * picture. For example, level 5 gives 750 ms.
     */
    private void convertgap() {

        ImageView gapbuttoniv=findViewById(R.id.gapbutton);

        switch(gap) {

            case 1:
                gaptime=125;
                gapbuttoniv.setImageResource(R.drawable.gap1451);
                break;
            case 2:
                gaptime=250;
                gapbuttoniv.setImageResource(R.drawable.gap1452);
                break;
            case 3:
                gaptime=375;
                gapbuttoniv.setImageResource(R.drawable.gap1453);
                break;
            case 4:
                gaptime=500;
                gapbuttoniv.setImageResource(R.drawable.gap1454);
                break;
            case 5:
                gaptime=750;
                gapbuttoniv.setImageResource(R.drawable.gap1455);
                break;
            case 6:
                gaptime=1000;
                gapbuttoniv.setImageResource(R.drawable.gap1456);
                break;
            case 7:
                gaptime=1250;
                gapbuttoniv.setImageResource(R.drawable.gap1457);
                break;
            case 8:
                gaptime=1500;
                gapbuttoniv.setImageResource(R.drawable.gap1458);
                break;
            case 9:
                gaptime=2000;
                gapbuttoniv.setImageResource(R.drawable.gap1459);
                break;
            // Level 0, or any value outside 1 to 9, means no pause, so with gaptime 0 the pattern
            // starts vibrating at once.
            default:
                gaptime=0;
                gapbuttoniv.setImageResource(R.drawable.gap145);
                break;
        }
    }

    /**
     * Maps length levels 1 to 9 onto on-times from 125 to 4000 ms with a numbered heart picture.
     * For example, level 7 gives 2000 ms per cycle.
     */
    private void convertlength() {

        ImageView lengthbuttoniv=findViewById(R.id.lengthbutton);

        switch(length) {

            case 1:
                lengthtime=125;
                lengthbuttoniv.setImageResource(R.drawable.heartblue1);
                break;
            case 2:
                lengthtime=250;
                lengthbuttoniv.setImageResource(R.drawable.heartblue2);
                break;
            case 3:
                lengthtime=500;
                lengthbuttoniv.setImageResource(R.drawable.heartblue3);
                break;
            case 4:
                lengthtime=750;
                lengthbuttoniv.setImageResource(R.drawable.heartblue4);
                break;
            case 5:
                lengthtime=1000;
                lengthbuttoniv.setImageResource(R.drawable.heartblue5);
                break;
            case 6:
                lengthtime=1500;
                lengthbuttoniv.setImageResource(R.drawable.heartblue6);
                break;
            case 7:
                lengthtime=2000;
                lengthbuttoniv.setImageResource(R.drawable.heartblue7);
                break;
            case 8:
                lengthtime=3000;
                lengthbuttoniv.setImageResource(R.drawable.heartblue8);
                break;
            case 9:
                lengthtime=4000;
                lengthbuttoniv.setImageResource(R.drawable.heartblue9);
                break;
            // Level 0 sets a 600000 ms on-phase, ten minutes per cycle, so with gap 0 the motor
            // runs without a visible break.
            default:
                lengthtime=600000;
                lengthbuttoniv.setImageResource(R.drawable.heartblue0);
                break;
        }

    }



    /**
     * While powered, this re-greens the opposite arrow, because leaving 0 lifts the lower limit,
     * then raises the level if below 9. It calls buzzon even at the limit, so the pattern restarts
     * on every powered press.
     */
    public void presslengthincreasebutton(View view) {

        if(powerbuttonflag>0) {

            ImageView lengthdecreasebuttoniv = findViewById(R.id.lengthdecreasebutton);
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);
        }

        ImageView lengthincreasebuttoniv=findViewById(R.id.lengthincreasebutton);
        if(powerbuttonflag>0&&length<9) {
            lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);

            length++;
            convertlength();
        }
        // Checked after the increment. From 8 a press gives length 9 and lengthtime 4000, and the
        // right arrow turns red in the same press.
        if(powerbuttonflag>0&&length>8) {
            lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }

    }

    /**
     * The mirror of the increase handler, lowering the level down to 0 and turning the left arrow
     * red at 0.
     */
    public void presslengthdecreasebutton(View view) {

        if(powerbuttonflag>0) {

        ImageView lengthincreasebuttoniv = findViewById(R.id.lengthincreasebutton);
        lengthincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);
        }

        ImageView lengthdecreasebuttoniv=findViewById(R.id.lengthdecreasebutton);
        if(powerbuttonflag>0&&length>0) {
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);

            length--;
            convertlength();
        }
        if(powerbuttonflag>0&&length<1) {
            lengthdecreasebuttoniv.setImageResource(R.drawable.arrowleftred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }

    }

    /**
     * Same steps as the length increase handler, applied to gap and convertgap. From gap 8 a press
     * gives 9, gaptime 2000 and a red right arrow.
     */
    public void pressgapincreasebutton(View view) {

        if(powerbuttonflag>0) {

        ImageView gapdecreasebuttoniv = findViewById(R.id.gapdecreasebutton);
        gapdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);
        }

        ImageView gapincreasebuttoniv=findViewById(R.id.gapincreasebutton);
        if(powerbuttonflag>0&&gap<9) {
            gapincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);

            gap++;
            convertgap();
        }
        if(powerbuttonflag>0&&gap>8) {
            gapincreasebuttoniv.setImageResource(R.drawable.arrowrightred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }



    }

    /**
     * Lowers gap down to 0 while powered. At 0 convertgap sets gaptime to 0 and the left arrow
     * turns red.
     */
    public void pressgapdecreasebutton(View view) {

        if(powerbuttonflag>0) {

        ImageView gapincreasebuttoniv = findViewById(R.id.gapincreasebutton);
        gapincreasebuttoniv.setImageResource(R.drawable.arrowrightgreen100);
        }

        ImageView gapdecreasebuttoniv=findViewById(R.id.gapdecreasebutton);
        if(powerbuttonflag>0&&gap>0) {
            gapdecreasebuttoniv.setImageResource(R.drawable.arrowleftgreen100);

            gap--;
            convertgap();
        }
        if(powerbuttonflag>0&&gap<1) {
            gapdecreasebuttoniv.setImageResource(R.drawable.arrowleftred100);
        }

        if(powerbuttonflag>0) {
            buzzon();
        }

    }

    /**
     * When a pattern was running, it is cancelled and started again from the current gaptime and
     * lengthtime, so vibration on return begins at the pattern's first wait. With buzzflag at 0
     * nothing starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(buzzflag>0) {

            vibrator.cancel();
            buzzflag=0;

            buzzflag++;
            long[] pattern = {gaptime, lengthtime};

            vibrator.vibrate(pattern, 0);

        }
    }

    @Override
    public void onDestroy() {
        // The pattern loops in the system's vibrator service, so it stops with the screen that
        // started it: a screen recreated on rotation starts powered off with nothing running.
        buzzoff();
        super.onDestroy();
    }


}
