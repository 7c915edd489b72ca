/*
 * Drives a G-code terminal over Bluetooth. Four swipeable pages of buttons turn presses into
 * command strings such as G1, G28, M105 or M220, and Button_Command writes each one through the
 * shared DeviceConnector. Replies come back as messages to the static BluetoothResponseHandler,
 * which hands text and connection states to appendLog. That method logs them and also parses them:
 * it gathers an SD listing after M20, reads a Z offset after M851 and reads a temperature from any
 * chunk holding "T:". The connector and handler are static so a connection outlives recreation of
 * the activity, and onCreate re-points the handler at each new instance. Some reply parsing
 * depends on lastCommand or sdRequest, so those fields are set before the command is written.
 */
package ru.mivero.bluetooth_terminal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.mivero.bluetooth_terminal.DeviceData;
import ru.mivero.bluetooth_terminal.R;
import ru.mivero.bluetooth_terminal.Splash;
import ru.mivero.bluetooth_terminal.Utils;
import ru.mivero.bluetooth_terminal.bluetooth.DeviceConnector;
import ru.mivero.bluetooth_terminal.bluetooth.DeviceListActivity;

public class DeviceControlActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle keys for the log text and the device name. onSaveInstanceState writes them and
     * onCreate reads them back.
     */
    private static final String LOG = "LOG";
    private static final String DEVICE_NAME = "DEVICE_NAME";
    /**
     * These three are static, unlike the other texts, so the static BluetoothResponseHandler can
     * read them without an activity field. onCreate reloads them from resources every time an
     * instance is created.
     */
    private static String MSG_NOT_CONNECTED;
    private static String MSG_CONNECTING;
    private static String MSG_CONNECTED;

    /**
     * One formatter is shared by every instance. appendLog uses it for the timestamp prefix, with
     * hours, minutes, seconds and milliseconds, when show_timings is on.
     */
    private static final SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Also serves as the outgoing buffer: Button_Command writes its command into this field before
     * sending it, which replaces whatever the user had typed.
     */
    private EditText commandEditText;
    /**
     * Receives every logged entry and the parser markers. appendLog scrolls it to the last line
     * after each append.
     */
    private TextView logTextView;

    private TextView blueView;

    //버튼
    private Button btn01;
    private Button btn02;
    private Button btn03;
    private Button btn04;
    private Button testbtn;

    //블루투스
    public TextView tvblueresult;
    /**
     * Connection status labels on the pages. They are assigned only inside appendLog, which looks
     * each one up by id when a connection marker arrives, so they stay null until then.
     */
    public TextView tvblueresult2;
    public TextView tvblueresult3;
    public TextView tvblueresult4;
    /**
     * The last positions sent with G1 for each axis. The jog methods keep x and y within 0..100
     * and z within 0..180, and homeCommand resets all three to 0 after sending G28.
     */
    private int travel_x = 0;
    private int travel_y = 0;
    private int travel_z = 0;
    /**
     * Running E value for extuupCommand. It only grows, by 10 per press, and homing does not reset
     * it.
     */
    private int extuder = 0;
    private String blue_result = " ";

    //sd
    private String sdRequest = "";
    /**
     * Scratch lists: printChoices feeds pickPrintFile and sdContent feeds showSdContent. Each is
     * cleared after its dialog is built, because the dialog keeps its own array from toArray.
     */
    private ArrayList<String> printChoices = new ArrayList<String>();
    private ArrayList<String> sdContent = new ArrayList<String>();
    /**
     * Lines of the last completed SD listing, set in appendLog once the gathered reply contains
     * End. Until a listing has arrived this is null, and both pickPrintFile and showSdContent loop
     * over it.
     */
    private String[] sdLines;
    private String[] greetings = {"안녕", "방가"};
    final Context context = this;
    /**
     * Assigned only when a file is picked in pickPrintFile. printCommand reads its text as the
     * file name for M23.
     */
    private TextView tvprintresult;

    /**
     * Tells appendLog which reply to wait for. Only the value M851 is tested there, with ==, which
     * matches because the offset methods assign that same string literal.
     */
    private String lastCommand;

    /**
     * Collects incoming chunks while sdRequest is M20. It is set back to null after a listing
     * ends, so each listing starts afresh.
     */
    private String str_result;

    //텍스트설정
    private String blueconnect;
    private String blueconneting;
    private String bluenotconnect;

    private String deviceName;
    /**
     * Read from preferences in onStart. hexMode changes both how the command field filters input
     * and how commands and log entries are encoded.
     */
    private boolean hexMode;
    private boolean show_timings, show_direction;
    private String command_ending;

    //핸들러
    private Handler handler = new Handler();

    private boolean temper = true;

    //온도바
    private double progress_temper;//온도
    private int progress_temper_1;
    private int mProgressStatus = 0;
    private ProgressBar mProgress_1;

    private String temperatureText; // 온도
    /**
     * Integer part of the last temperature reading. The background thread started in appendLog
     * reads it after a two-second wait.
     */
    private int currentTemperature; // 온도1
    private boolean check;

    private ViewPager mPager;

    /**
     * Z offset shown in txtoffset. It is set from the M851 reply, nudged by 0.1 in offsetup and
     * offsetdown, and sent back by offsetsaveCommand.
     */
    private double offsetvalue;
    private String resultoffset;
    /**
     * True until the first press of either offset button. That press only requests the current
     * value with M851, and every later press changes offsetvalue locally without sending anything.
     */
    private boolean offcheck = true;

    private int w = 0, h = 0;
    /**
     * Percent value sent with M220. It starts at 100 and moves in steps of 5 between 55 and 150,
     * so it is always one of the twenty values the speed listeners have an image for.
     */
    private int speed = 100;
    /**
     * Gate for printCommand. pickPrintFile sets it when a file is chosen, and nothing here sets it
     * back to false.
     */
    private boolean printstart = false;
    private Bitmap bitmap;
    private ImageView vvv;

    /**
     * When true, appendLog empties the command field after every entry, incoming ones included.
     */
    private boolean needClean;

    /**
     * Static so an open connection and its handler survive the activity being recreated. Only
     * stopConnection sets connector back to null; setupConnector replaces it.
     */
    private static DeviceConnector connector;
    private static BluetoothResponseHandler mHandler;

    /**
     * Builds the screen and its wiring. The handler and the MSG_ texts are set first, then the
     * layout, and only then the views that later methods look up. The log text is restored
     * whenever a saved state exists, but the device name only when the connection is still up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set default preferences if needed
        PreferenceManager.setDefaultValues(this, R.xml.settings_activity, false);

        //슬라쉬 이미지(intent -> application Splash)
        startActivity(new Intent(this, Splash.class));

        // The handler is reused across instances. setTarget moves its weak reference to this
        // activity, so messages from a connection kept across recreation update the new views
        // instead of the destroyed ones.
        if (mHandler == null) {   //핸들러
            mHandler = new BluetoothResponseHandler(this);
        } else {
            mHandler.setTarget(this);
        }

        MSG_NOT_CONNECTED = getString(R.string.msg_not_connected);
        MSG_CONNECTING = getString(R.string.msg_connecting);
        MSG_CONNECTED = getString(R.string.msg_connected);

        setContentView(R.layout.activity_terminal);

        // A saved name is shown only while the static connector still reports the connected state.
        // Otherwise the subtitle falls back to the not-connected text.
        if (isConnected() && (savedInstanceState != null)) {
            setDeviceName(savedInstanceState.getString(DEVICE_NAME));
        } else {
            getSupportActionBar().setSubtitle(MSG_NOT_CONNECTED);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(0xff1ca5f2));

        actionBar.hide();

        logTextView = (TextView) findViewById(R.id.log_textview);
        logTextView.setMovementMethod(new ScrollingMovementMethod());
        // Restores the log text saved in onSaveInstanceState, so recreation does not lose the
        // session log.
        if (savedInstanceState != null)
            logTextView.setText(savedInstanceState.getString(LOG));

        //버튼
        btn01 = (Button) findViewById(R.id.btn01);
        btn02 = (Button) findViewById(R.id.btn02);
        btn03 = (Button) findViewById(R.id.btn03);
        btn04 = (Button) findViewById(R.id.btn04);

        testbtn = (Button) findViewById(R.id.btntest);
        testbtn.setOnClickListener(this);

        // Binds the four tab buttons to this activity's onClick, which switches the pager page.
        setLayout();

        // 페이져설정
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter inflates pages with an inflater from the application context and binds their
        // buttons to the listener fields declared below.
        mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Highlights the tab button that matches the selected page. Choosing the last page
                // also sends M105, and appendLog parses the "T:" reply into the temperature
                // display.
                if (position == 0) {
                    btn01.setBackgroundResource(R.drawable.btnmainpress);
                    btn02.setBackgroundResource(R.drawable.btncontrol);
                    btn03.setBackgroundResource(R.drawable.btnsetting);
                    btn04.setBackgroundResource(R.drawable.btnstatus);
                } else if (position == 1) {
                    btn01.setBackgroundResource(R.drawable.btnmain);
                    btn02.setBackgroundResource(R.drawable.btncontrolpress);
                    btn03.setBackgroundResource(R.drawable.btnsetting);
                    btn04.setBackgroundResource(R.drawable.btnstatus);
                } else if (position == 2) {
                    btn01.setBackgroundResource(R.drawable.btnmain);
                    btn02.setBackgroundResource(R.drawable.btncontrol);
                    btn03.setBackgroundResource(R.drawable.btnsettingpress);
                    btn04.setBackgroundResource(R.drawable.btnstatus);
                } else if (position == 3) {
                    btn01.setBackgroundResource(R.drawable.btnmain);
                    btn02.setBackgroundResource(R.drawable.btncontrol);
                    btn03.setBackgroundResource(R.drawable.btnsetting);
                    btn04.setBackgroundResource(R.drawable.btnstatuspress);
                    Button_Command("M105");

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffest,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A limit of 3 keeps all four pages alive. The activity-level findViewById calls for
        // txtoffset, txt4temp, txtprint and speedimage can therefore reach views on pages that are
        // not on screen.
        mPager.setOffscreenPageLimit(3);

        commandEditText = (EditText) findViewById(R.id.command_edittext);
        commandEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action and a hardware Enter key both go through sendCommand,
                // which sends the field text as it was typed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendCommand(null);
                    return true;
                }
                return false;
            }
        });
        commandEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            sendCommand(null);
                            return true;
                    }
                }
                return false;
            }
        });

    }


    /**
     * Listeners handed to the page views by PagerAdapterClass. Each one forwards to a command
     * method, so the pages themselves hold no logic.
     */
    private View.OnClickListener c1Blusetooth = new View.OnClickListener() {
        public void onClick(View v) {
            blueCommand(v);
        }
    };
    private View.OnClickListener c1print = new View.OnClickListener() {
        public void onClick(View v) {
            printCommand(v);
        }
    };
    private View.OnClickListener c1stop = new View.OnClickListener() {

        public void onClick(View v) {
            m25Command(v);
        }
    };
    private View.OnClickListener c1sdcontent = new View.OnClickListener() {

        public void onClick(View v) {
            showSdContent(v);
        }
    };
    private View.OnClickListener c1sdselect = new View.OnClickListener() {

        public void onClick(View v) {
            m20Command(v);
        }
    };

    private View.OnClickListener c2yup = new View.OnClickListener() {

        public void onClick(View v) {
            yupCommand(v);
        }
    };
    private View.OnClickListener c2xup = new View.OnClickListener() {

        public void onClick(View v) {
            xupCommand(v);
        }
    };
    private View.OnClickListener c2home = new View.OnClickListener() {

        public void onClick(View v) {
            homeCommand(v);
        }
    };
    private View.OnClickListener c2ydown = new View.OnClickListener() {

        public void onClick(View v) {
            ydownCommand(v);
        }
    };
    private View.OnClickListener c2zextu = new View.OnClickListener() {

        public void onClick(View v) {
            extuupCommand(v);
        }
    };
    private View.OnClickListener c2zup = new View.OnClickListener() {

        public void onClick(View v) {
            zupCommand(v);
        }
    };

    private View.OnClickListener c2zdown = new View.OnClickListener() {

        public void onClick(View v) {
            zdownCommand(v);
        }
    };
    private View.OnClickListener c2xdown = new View.OnClickListener() {

        public void onClick(View v) {
            xdownCommand(v);
        }
    };

    private View.OnClickListener c3bedlevel = new View.OnClickListener() {

        public void onClick(View v) {
            bedlevelCommand(v);
        }
    };
    private View.OnClickListener c3question = new View.OnClickListener() {

        public void onClick(View v) {
            questionCommand(v);
        }
    };
    private View.OnClickListener c4temp = new View.OnClickListener() {

        public void onClick(View v) {
            uptempCommand(v);
        }
    };

    private View.OnClickListener c3offsetup = new View.OnClickListener() {

        public void onClick(View v) {
            offsetup(v);
        }
    };

    private View.OnClickListener c3offsetdown = new View.OnClickListener() {

        public void onClick(View v) {
            offsetdown(v);
        }
    };
    private View.OnClickListener c3save = new View.OnClickListener() {

        public void onClick(View v) {
            offsetsaveCommand(v);
        }
    };
    private View.OnClickListener c4speedup = new View.OnClickListener() {

        public void onClick(View v) {
            speedup(v);
            // speedup has already kept speed within 55..150 in steps of 5, so exactly one branch
            // matches. At the top limit a further press sends nothing, and the image stays on 150.
            if (speed == 150)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss150);
            else if (speed == 55)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss55);
            else if (speed == 60)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss60);
            else if (speed == 65)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss65);
            else if (speed == 70)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss70);
            else if (speed == 75)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss75);
            else if (speed == 80)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss80);
            else if (speed == 85)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss85);
            else if (speed == 90)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss90);
            else if (speed == 95)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss95);
            else if (speed == 100)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss100);
            else if (speed == 105)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss105);
            else if (speed == 110)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss110);
            else if (speed == 115)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss115);
            else if (speed == 120)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss120);
            else if (speed == 125)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss125);
            else if (speed == 130)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss130);
            else if (speed == 135)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss135);
            else if (speed == 140)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss140);
            else if (speed == 145)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss145);
        }
    };

    private View.OnClickListener c4speeddown = new View.OnClickListener() {

        public void onClick(View v) {
            speeddown(v);
            // Same image choice as c4speedup. At 55 a further press is clamped back to 55, no
            // command is sent, and the 55 image is shown again.
            if (speed == 150)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss150);
            else if (speed == 55)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss55);
            else if (speed == 60)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss60);
            else if (speed == 65)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss65);
            else if (speed == 70)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss70);
            else if (speed == 75)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss75);
            else if (speed == 80)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss80);
            else if (speed == 85)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss85);
            else if (speed == 90)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss90);
            else if (speed == 95)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss95);
            else if (speed == 100)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss100);
            else if (speed == 105)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss105);
            else if (speed == 110)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss110);
            else if (speed == 115)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss115);
            else if (speed == 120)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss120);
            else if (speed == 125)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss125);
            else if (speed == 130)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss130);
            else if (speed == 135)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss135);
            else if (speed == 140)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss140);
            else if (speed == 145)
                ((ImageView) findViewById(R.id.speedimage)).setImageResource(R.drawable.ss145);
        }
    };

    /**
     * M21 comes before M20. sdRequest is set so the incoming listing is collected until "End".
     */
    public void m20Command(View view) {
        // Both commands go out back to back without waiting for a reply. Replies are handled later
        // on the main thread, so sdRequest is already set when the M20 listing starts to arrive.
        lastCommand = "M21";
        Button_Command(lastCommand);
        lastCommand = "M20";
        sdRequest = "M20";
        Button_Command(lastCommand);
    }

    public void m25Command(View view) {
        // Sent as is. No reply to it is parsed.
        lastCommand = "M25";
        Button_Command(lastCommand);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("컨텐스트메뉴");
        menu.add(0, 1, 0, "배경색: RED");
        menu.add(0, 2, 0, "배경색: GREEN");
        menu.add(0, 3, 0, "배경색: BLUE");
    }

    public void showSdContent(View view) {
        // Acts only when the view is btn1stop. Any other view shows nothing.
        switch (view.getId()) {
            case R.id.btn1stop: {
                //파일이 여러개 있을때 어떤파일 출력할건지 선택
                for (int i = 0; i < sdLines.length; i++) {
                    sdContent.add(sdLines[i]);
                }

                // toArray gives the dialog its own array, so clearing sdContent after show does
                // not empty the shown list. Without that clear, a second call would list every
                // line twice.
                final CharSequence[] items = sdContent.toArray(new CharSequence[sdContent.size()]);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // 제목셋팅
                alertDialogBuilder.setTitle("SD카드 내용");

                alertDialogBuilder
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Picking an item only shows a toast with its text. Nothing is
                                // sent to the device.
                                Toast.makeText(getApplicationContext(), items[id] + " 선택했습니다.", Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                            }
                        })
                ;

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                sdContent.clear();

            }
            break;
        }
    }

    /**
     * Same dialog as the View overload, but with no id check. sdLines must already hold a listing.
     */
    public void showSdContent() {
        //파일이 여러개 있을때 어떤파일 출력할건지 선택
        for (int i = 0; i < sdLines.length; i++) {
            sdContent.add(sdLines[i]);
        }

        final CharSequence[] items = sdContent.toArray(new CharSequence[sdContent.size()]);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // 제목셋팅
        alertDialogBuilder.setTitle("SD카드 내용");

        alertDialogBuilder
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(), items[id] + " 선택했습니다.", Toast.LENGTH_SHORT).show();

                        dialog.dismiss();
                    }
                })
        ;

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        sdContent.clear();
    }


    public void homeCommand(View view) {
        // The positions are reset because G28 homes the axes, so the next jog counts up again from
        // 0. lastCommand is cleared so no reply is mistaken for an M851 reply.
        travel_x = 0;
        travel_y = 0;
        travel_z = 0;
        lastCommand = "G28";
        Button_Command(lastCommand);
        lastCommand = null;
    }

    public void uptempCommand(View view) {
        // Sent unchanged. The temperature it reports back is picked up by the "T:" parser in
        // appendLog.
        lastCommand = "M109 S220.000";

        Button_Command(lastCommand);
    }

    public void currenttempCommand(View view) {
        // Requests a temperature report, which appendLog parses from the "T:" reply.
        lastCommand = "M105";
        Button_Command(lastCommand);
    }

    public void offsetup(View view) {
        // The first press only asks the device for the current offset, and sets lastCommand so
        // appendLog reads the reply into offsetvalue. Later presses add 0.1 locally and show it.
        if (offcheck) {
            lastCommand = "M851";
            offcheck = false;
            Button_Command(lastCommand);
        } else {
            offsetvalue = offsetvalue + 0.1;
            EditText offsetEdit = (EditText) findViewById(R.id.txtoffset);
            // %.2f rounds only for display, and offsetvalue keeps the full double. From -1.50, one
            // press shows -1.40.
            offsetEdit.setText(String.format("%.2f", offsetvalue));
        }

    }

    public void offsetdown(View view) {
        if (offcheck) {
            lastCommand = "M851";
            offcheck = false;
            Button_Command(lastCommand);
        } else {
            // Mirror of offsetup. After the first press each tap subtracts 0.1, so -1.50 shows
            // -1.60.
            offsetvalue = offsetvalue - 0.1;
            EditText offsetEdit = (EditText) findViewById(R.id.txtoffset);
            offsetEdit.setText(String.format("%.2f", offsetvalue));
        }
    }

    public void offsetsaveCommand(View view) {
        // String.valueOf prints the full double, not the two-decimal text shown in txtoffset.
        // After several 0.1 steps the sent value can carry extra digits from binary rounding. The
        // resulting lastCommand is a new string, so the M851 check in appendLog does not match it.
        lastCommand = "M851 Z" + String.valueOf(offsetvalue);
        Button_Command(lastCommand);
    }

    public void xupCommand(View view) {
        // Each press moves 10 units. Past 100 the value is clamped and a toast shown, but the G1
        // is still sent, so at 100 another press sends G1 X100 again.
        travel_x += 10;
        if (travel_x > 100) {
            Toast.makeText(this.getApplicationContext(), "더 이상 X축은 올라갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_x = 100;
        }
        lastCommand = "G1 X" + Integer.toString(travel_x);
        Button_Command(lastCommand);
    }

    public void xdownCommand(View view) {
        // At 0 a further press clamps back to 0 and still sends G1 X0.
        travel_x -= 10;
        if (travel_x < 0) {
            Toast.makeText(this.getApplicationContext(), "더 이상 X축은 내려갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_x = 0;
        }
        lastCommand = "G1 X" + Integer.toString(travel_x);
        Button_Command(lastCommand);
    }

    public void yupCommand(View view) {
        // Same as xupCommand for Y, clamped at 100, and the G1 is sent after clamping.
        travel_y += 10;
        if (travel_y > 100) {
            Toast.makeText(this.getApplicationContext(), "더 이상 Y축은 올라갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_y = 100;
        }
        lastCommand = "G1 Y" + Integer.toString(travel_y);
        Button_Command(lastCommand);
    }

    public void ydownCommand(View view) {
        // Same as xdownCommand for Y: a press at 0 still sends G1 Y0.
        travel_y -= 10;
        if (travel_y < 0) {
            Toast.makeText(this.getApplicationContext(), "더 이상 Y축은 내려갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_y = 0;
        }
        lastCommand = "G1 Y" + Integer.toString(travel_y);
        Button_Command(lastCommand);
    }

    public void zdownCommand(View view) {
        // Lowers travel_z by 10, clamped at 0. From 10 it sends G1 Z0, and from 0 it sends G1 Z0
        // again.
        travel_z -= 10;
        if (travel_z < 0) {
            Toast.makeText(this.getApplicationContext(), "더 이상 Z축은 올라갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_z = 0;
        }
        lastCommand = "G1 Z" + Integer.toString(travel_z);
        Button_Command(lastCommand);
    }

    public void zupCommand(View view) {
        // Raises travel_z by 10 up to 180. From 170 it sends G1 Z180, and at 180 a further press
        // resends G1 Z180.
        travel_z += 10;
        if (travel_z > 180) {
            Toast.makeText(this.getApplicationContext(), "더 이상 Z축은 내려갈 수 없습니다.", Toast.LENGTH_LONG).show();
            travel_z = 180;
        }
        lastCommand = "G1 Z" + Integer.toString(travel_z);
        Button_Command(lastCommand);
    }

    public void extuupCommand(View view) {
        // Sends an absolute E value with feed 200 that grows per press: the first press sends G1
        // F200 E10, the second E20.
        extuder += 10;
        lastCommand = "G1 F200 E" + Integer.toString(extuder);
        Button_Command(lastCommand);
    }

    public void speedup(View view) {
        // Unlike the axis jogs, a press past the limit sends nothing. At 150 the next press makes
        // 155, which is clamped back to 150 with only a toast.
        speed = speed + 5;
        if (speed > 150) {
            Toast.makeText(this.getApplicationContext(), "더 이상 속도를 올릴 수 없습니다.", Toast.LENGTH_SHORT).show();
            speed = 150;
        } else {
            lastCommand = "M220 S" + String.valueOf(speed);
            Button_Command(lastCommand);
            TextView speedText = (TextView) findViewById(R.id.txtspeed);
            speedText.setText(String.valueOf(speed));
        }
    }

    public void speeddown(View view) {

        // At 55 the next press makes 50, which is clamped back to 55 with only a toast. M220 and
        // the label update happen only inside the range.
        speed = speed - 5;
        if (speed < 55) {
            Toast.makeText(this.getApplicationContext(), "더 이상 속도를 내릴 수 없습니다.", Toast.LENGTH_SHORT).show();
            speed = 55;
        } else {
            lastCommand = "M220 S" + String.valueOf(speed);
            Button_Command(lastCommand);
            TextView speedText = (TextView) findViewById(R.id.txtspeed);
            speedText.setText(String.valueOf(speed));
        }

    }

    public void blueconnectCommand() {
        // tvblueresult is assigned only in appendLog, so this works only after a connection marker
        // has been handled there.
        tvblueresult.setText("연결완료");
    }

    public void questionCommand(View view) {

        showHelp();

    }

    public void offsetCommand(View view) {
        // Sets lastCommand so the reply is parsed into txtoffset and offsetvalue, without touching
        // offcheck.
        lastCommand = "M851";
        Button_Command(lastCommand);
    }

    /**
     * printstart is set only when a file is picked in pickPrintFile. M23 selects the file named in
     * txtprint, then M24 starts it.
     */
    public void printCommand(View view) {
        // Both are written back to back. Without a prior pick the toast is shown and nothing is
        // sent.
        if (printstart) {
            lastCommand = "M23 " + tvprintresult.getText();
            Button_Command(lastCommand);
            lastCommand = "M24";
            Button_Command(lastCommand);

        } else {
            Toast.makeText(this.getApplicationContext(), "출력파일을 선택해주세요", Toast.LENGTH_LONG).show();
        }
    }

    public void bedlevelCommand(View view) {

        // G28 and G29 are written one after the other with no wait between them. lastCommand ends
        // as G29, which no parser tests.
        lastCommand = "G28";

        Button_Command(lastCommand);
        lastCommand = "G29";
        Button_Command(lastCommand);
    }

    /**
     * Sends a command built in code. It is first written into commandEditText and read back, so it
     * follows the same path as a typed command. In hex mode an odd-length string gets a leading 0,
     * so "ABC" becomes "0ABC". When not connected, nothing is written or logged, and the text
     * stays in the field.
     */
    public void Button_Command(String temp_data) {
        if (commandEditText != null) {
            commandEditText.setText(temp_data);

            String commandString = commandEditText.getText().toString();
            if (!commandString.isEmpty()) {
                if (hexMode && (commandString.length() % 2 == 1)) {
                    commandString = "0" + commandString;
                    commandEditText.setText(commandString);
                }
                byte[] command = hexMode ? Utils.toHex(commandString) : commandString.getBytes();
                // command_ending is null only before the first onStart, because getCommandEnding
                // returns an empty string rather than null.
                if (command_ending != null) command = Utils.concat(command, command_ending.getBytes());

                if (isConnected()) {
                    connector.write(command);
                    // Logged as outgoing, after the write. With needClean set, appendLog then
                    // empties the command field.
                    appendLog(commandString, hexMode, true, needClean);
                }
            }
        }

    }

    // implements 방식으로 클릭 처리
    @Override
    public void onClick(View v) {
        // Only the four tab buttons are handled. Other ids registered here, such as btntest in
        // onCreate, fall through and do nothing.
        switch (v.getId()) {
            case R.id.btn01:
                setCurrentInflateItem(0);
                break;
            case R.id.btn02:
                setCurrentInflateItem(1);
                break;
            case R.id.btn03:
                setCurrentInflateItem(2);
                break;
            case R.id.btn04:
                setCurrentInflateItem(3);

                break;
        }
    }

    /**
     * Maps 0..3 to the same pager page. Any other value is ignored.
     */
    private void setCurrentInflateItem(int type) {
        if (type == 0) {
            mPager.setCurrentItem(0);
        } else if (type == 1) {
            mPager.setCurrentItem(1);
        } else if (type == 2) {
            mPager.setCurrentItem(2);
        } else if (type == 3) {
            mPager.setCurrentItem(3);
        }
    }

    private void setLayout() {
        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);

    }

    /**
     * Supplies four pages. instantiateItem inflates each page fresh, binds its buttons to the
     * activity's listener fields and adds it to the pager. isViewFromObject works because the key
     * returned is the page view itself. saveState returns null, so the adapter keeps nothing
     * across recreation.
     */
    private class PagerAdapterClass extends PagerAdapter {

        private LayoutInflater mInflater;

        public PagerAdapterClass(Context c) {
            super();
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // Fixed at four. This matches the four branches in instantiateItem and the four tab
            // buttons.
            return 4;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            View v = null;
            // Each page gets a new view, so any text set on the old one is not carried over if a
            // page is rebuilt.
            if (position == 0) {
                v = mInflater.inflate(R.layout.page_1, null);
                //버튼연결
                v.findViewById(R.id.btn1Bluetooth).setOnClickListener(c1Blusetooth); //연결
                v.findViewById(R.id.btn1stop).setOnClickListener(c1stop); //정지
                v.findViewById(R.id.btn1print).setOnClickListener(c1print); //출력
                v.findViewById(R.id.btn1sdselect).setOnClickListener(c1sdselect);


            } else if (position == 1) {
                v = mInflater.inflate(R.layout.page_2, null);
                v.findViewById(R.id.btn2yup).setOnClickListener(c2yup); //y축 위로
                v.findViewById(R.id.btn2xup).setOnClickListener(c2xup); // x축 위로
                v.findViewById(R.id.btn2home).setOnClickListener(c2home);// 중심으로
                v.findViewById(R.id.btn2xdown).setOnClickListener(c2xdown); // x축 아래로
                v.findViewById(R.id.btn2ydown).setOnClickListener(c2ydown); // y축 아래로
                v.findViewById(R.id.btn2extu).setOnClickListener(c2zextu); // extu 업
                v.findViewById(R.id.btn2zup).setOnClickListener(c2zdown); // z축 위로
                v.findViewById(R.id.btn2zdown).setOnClickListener(c2zup); //z축 아래로

            } else if (position == 2) {
                v = mInflater.inflate(R.layout.page_3, null);
                v.findViewById(R.id.btn3bedlevel).setOnClickListener(c3bedlevel); //베드
                v.findViewById(R.id.btn3question).setOnClickListener(c3question); //질문
                v.findViewById(R.id.btn3offup).setOnClickListener(c3offsetup);//업
                v.findViewById(R.id.btn3offdown).setOnClickListener(c3offsetdown);// 다운
                v.findViewById(R.id.save).setOnClickListener(c3save);//save

            } else if (position == 3) {
                v = mInflater.inflate(R.layout.page_4, null);
                v.findViewById(R.id.tempstart).setOnClickListener(c4temp); //업
                v.findViewById(R.id.btn4speedup).setOnClickListener(c4speedup);
                v.findViewById(R.id.btn4speeddown).setOnClickListener(c4speeddown);
                v.findViewById(R.id.speedimage);
            }
            ((ViewPager) pager).addView(v, 0);
            return v;
        }

        /**
         * Removes the page view when the pager drops it. With the offscreen limit of 3 set in
         * onCreate, none of the four pages is dropped.
         */
        @Override
        public void destroyItem(View pager, int position, Object v) {
            ((ViewPager) pager).removeView((View) v);
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            // The key from instantiateItem is the view itself, so identity is the test.
            return pager == obj;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    // Device Control 메인 버튼리스너
    public void blueCommand(View view) {
        // With the adapter ready this toggles: it disconnects an open connection, or opens the
        // device list. Otherwise it asks the system to enable Bluetooth.
        if (super.isAdapterReady()) {

            if (isConnected()) {
                stopConnection();
            } else {
                startDeviceListActivity();
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 is handled in onActivityResult, which clears pendingRequestEnableBt.
            startActivityForResult(enableBtIntent, 2);
        }

    }

    /**
     * Posts to the main-thread handler, so the command runs later on the main thread.
     */
    private void postUptempCommand(final View v) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                uptempCommand(v);
            }
        });
    }

    /**
     * Posts blueCommand to the main-thread handler in the same way.
     */
    private void postBlueCommand(final View v) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                blueCommand(v);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name is restored in onCreate only if the static connector is still connected.
        outState.putString(DEVICE_NAME, deviceName);
        if (logTextView != null) {
            String log = logTextView.getText().toString();
            outState.putString(LOG, log);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection outlives a recreation, but not the screen being left for good.
        if (isFinishing()) stopConnection();
    }

    private boolean isConnected() {
        // state 2: connected
        return (connector != null) && (connector.getState() == 2);
    }

    private void stopConnection() {
        // Does nothing when no connector exists. After a stop, isConnected is false, and
        // onActivityResult may create a new connector.
        if (connector != null) {
            connector.stop();
            connector = null;
            deviceName = null;
        }
    }

    private void startDeviceListActivity() {
        // Any open connection is dropped first, so connector is null when the chosen device comes
        // back under request code 1.
        stopConnection();
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, 1);
    }


    @Override
    public boolean onSearchRequested() {
        if (super.isAdapterReady()) {
            startDeviceListActivity();
        }
        // Opens the device list only if the adapter is ready. It returns false, so no system
        // search UI is started.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are handled in onOptionsItemSelected.
        this.getSupportMenuInflater().inflate(R.menu.device_control_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Same toggle as blueCommand: disconnect, open the device list, or ask to enable
            // Bluetooth with request code 2.
            case R.id.menu_search:
                if (super.isAdapterReady()) {
                    if (isConnected()) {

                        stopConnection();
                    } else {
                        startDeviceListActivity();
                    }

                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 2);
                }
                break;
            case R.id.menu_clear:
                // Clears only the view. Any text being gathered for an SD listing is kept.
                if (logTextView != null)
                    logTextView.setText("");
                break;
            case R.id.menu_send:
                // Shares the whole log text as plain text through a system chooser.
                if (logTextView != null) {
                    String msg = logTextView.getText().toString();

                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_send)));
                }
                break;
            case R.id.menu_settings:
                // Preferences changed there take effect in onStart when this screen comes back.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Reloads the preferences on every start, so changes made in SettingsActivity take effect on
     * return.
     */
    @Override
    public void onStart() {
        super.onStart();

        hexMode = Utils.getPrefence(this, getString(R.string.pref_commands_mode)).equals("HEX");
        if (hexMode) {
            // In HEX mode the field forces capital letters and uses Utils.InputFilterHex. In text
            // mode the filters are removed.
            commandEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            commandEditText.setFilters(new InputFilter[]{new Utils.InputFilterHex()});
        } else {
            commandEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            commandEditText.setFilters(new InputFilter[]{});

        }
        // The ending is kept as a string and appended to every command in Button_Command and
        // sendCommand.
        command_ending = getCommandEnding();

        show_timings = Utils.getBooleanPrefence(this, getString(R.string.pref_log_timing));

        show_direction = Utils.getBooleanPrefence(this, getString(R.string.pref_log_direction));

        needClean = Utils.getBooleanPrefence(this, getString(R.string.pref_need_clean));
    }

    /**
     * The preference holds escape sequences as literal text, such as a backslash followed by r and
     * n. These are mapped to the real control characters, and any other value becomes an empty
     * string, so the result is never null.
     */
    private String getCommandEnding() {
        String result = Utils.getPrefence(this, getString(R.string.pref_commands_ending));
        if (result.equals("\\r\\n"))
            result = "\r\n";
        else if (result.equals("\\n"))
            result = "\n";
        else if (result.equals("\\r"))
            result = "\r";
        else
            result = "";
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Request code 1 is used in startDeviceListActivity.
            case 1:
                //When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getStringExtra("device_address");
                    BluetoothDevice device = btAdapter.getRemoteDevice(address);

                    // connector is normally null here, because startDeviceListActivity stopped it
                    // before the list opened. A connection is set up only while the adapter is
                    // ready.
                    if (super.isAdapterReady() && (connector == null))
                        setupConnector(device);
                }
                break;

            case 2:
                // When the request to enable Bluetooth returns
                pendingRequestEnableBt = false;
                // A refusal is only logged. The user can try again through blueCommand or the
                // menu.
                if (resultCode != Activity.RESULT_OK) {
                    Utils.log("BT not enabled");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any previous connection is stopped before a new one is made. A device with no name gets the
     * empty-name text from resources.
     */
    private void setupConnector(BluetoothDevice connectedDevice) {
        stopConnection();
        try {
            String emptyName = getString(R.string.empty_device_name);
            DeviceData data = new DeviceData(connectedDevice, emptyName);
            // mHandler is passed in, so every state change, incoming chunk and device name from
            // this connector reaches BluetoothResponseHandler.
            connector = new DeviceConnector(data, mHandler);
            connector.connect();
        } catch (IllegalArgumentException e) {
            // On this exception connector may stay null, so isConnected stays false and commands
            // are dropped.
            Utils.log("setupConnector failed: " + e.getMessage());
        }
    }

    /**
     * Sends the text as typed. It shares Button_Command's steps but does not overwrite the field
     * first. An empty field sends nothing.
     */
    public void sendCommand(View view) {
        if (commandEditText != null) {
            String commandString = commandEditText.getText().toString();
            if (!commandString.isEmpty()) {
                if (hexMode && (commandString.length() % 2 == 1)) {
                    commandString = "0" + commandString;
                    commandEditText.setText(commandString);
                }
                byte[] command = hexMode ? Utils.toHex(commandString) : commandString.getBytes();
                if (command_ending != null) command = Utils.concat(command, command_ending.getBytes());

                if (isConnected()) {
                    connector.write(command);
                    appendLog(commandString, hexMode, true, needClean);
                }
            }
        }

    }

    //도움말
    public void showHelp() {
        // A static help dialog. Its button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Q&A");
        builder.setMessage("1. 자동으로 어플리케션이 종료된다면?\n"
                + " 작동이 되지 않는다고 버튼을 여러번 누르지마시고 시간을 주고 하나씩 사용한다면 어플리케이션이 자동 종료되지 않고 사용하실 수 있습니다.\n"
                + "\n2. 블루투스 연결이 되지 않는다면?\n 블루투스를 우선 연결(페어링)하고, 어플리케이션에서 사용할 블루투스를 연결하여 사용합니다."
                + "\n\n3. 더 많은 궁금사항이 있다면?\n(주)예시상사 000)000-0000으로 연락바랍니다.");
        builder.setNegativeButton("확인", null);
        builder.show();

    }


    /**
     * Shows a fixed four-item list. Picking an item only shows a toast.
     */
    public void showChoiceList() {
        final CharSequence[] items = {"사과", "딸기", "오렌지", "수박"};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // 제목셋팅
        alertDialogBuilder.setTitle("선택 목록 대화 상자");

        alertDialogBuilder
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(), items[id] + " 선택했습니다.", Toast.LENGTH_SHORT).show();

                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    //SD 카드 출력
    public void pickPrintFile() {
        // Clearing before and after keeps choices from an earlier listing out of this dialog. The
        // array passed to setItems is a separate copy.
        printChoices.clear();
        // Skips the first three lines and the last line of sdLines. With 7 lines, indices 3, 4
        // and 5 become choices. With 4 lines or fewer the list is empty.
        for (int i = 3; i < sdLines.length - 1; i++) {
            printChoices.add(sdLines[i]);
        }
        final CharSequence[] items = printChoices.toArray(new CharSequence[printChoices.size()]);

        // The inflated activity2 layout is shown as the dialog's custom view together with the
        // item list.
        View dialogView = getLayoutInflater().inflate(R.layout.activity2, null);


        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        buider.setTitle("SD카드 내용");
        buider.setView(dialogView);
        buider.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(getApplicationContext(), items[i], Toast.LENGTH_SHORT).show();
                // Picking an item writes its text into txtprint and sets printstart, which
                // printCommand requires before it sends M23 and M24.
                tvprintresult = (TextView) findViewById(R.id.txtprint);
                tvprintresult.setText(items[i]);
                printstart = true;
            }
        });
        AlertDialog dialog = buider.create();
        // Tapping outside does not close the list.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        printChoices.clear();
    }

    /**
     * Logs both directions. It builds the optional time and direction prefix, then for incoming
     * text runs the SD-listing, offset, connection-marker and temperature parsers before it
     * appends the entry. Incoming text arrives in chunks as the connector delivers them, so each
     * parser has to cope with partial lines. The hexMode parameter shadows the field, and the
     * handler always passes false for incoming data.
     */
    void appendLog(String message, boolean hexMode, boolean outgoing, boolean clean) {
        StringBuilder msg = new StringBuilder();
        if (show_timings) msg.append("[").append(timeformat.format(new Date())).append("] ");
        // With show_direction on, outgoing entries get ">> " and incoming ones "<< ".
        if (show_direction) msg.append(outgoing ? ">> " : "<< ");
        msg.append(hexMode ? Utils.printHex(message) : message);
        if (!outgoing) {
            // These short markers are appended straight to the log, ahead of msg, which is
            // appended at the end.
            logTextView.append("들어옴1");
            // The == test matches because m20Command assigns the same "M20" literal. After a
            // listing ends sdRequest is null, so later chunks skip this block.
            if (sdRequest == "M20") {
                // Every \r becomes \n. If the device ends lines with \r\n, each line end becomes
                // two \n, and the split gives an empty string between lines. pickPrintFile's index
                // rules count those entries too.
                message = message.replace("\r", "\n");
                // str_result starts as null and is reset to null after each listing, so Java
                // string concatenation makes the gathered text start with the word null.
                str_result += message;
                logTextView.append("들어옴2");
                // End is checked before Begin, so a chunk that holds both completes the listing.
                if (str_result.contains("End")) {
                    // The whole gathered listing is split into lines for pickPrintFile, which only
                    // offers lines from index 3 up to, but not including, the last one.
                    sdLines = str_result.split("\n");
                    pickPrintFile();
                    logTextView.append("들어옴3");
                    // Clearing all three ends the listing mode, so the next chunks are treated as
                    // ordinary replies.
                    str_result = null;
                    sdRequest = null;
                    lastCommand = null;
                } else if (str_result.contains("Begin")) {
                    printChoices.clear();
                    logTextView.append("들어옴4");
                }
            }

            // The == test matches only when an offset method assigned the "M851" literal. It does
            // not match after offsetsaveCommand, whose command is built at run time.
            if (lastCommand == "M851" && message.split(":").length > 2) {
                // Takes the text after the second colon, up to the first newline. For
                // "a:b:-1.50\nok" this gives "-1.50". A chunk with fewer than two colons, such as
                // an earlier command's "ok", is not the reply, and the reply is still awaited.
                resultoffset = message.split(":")[2].split("\n")[0];
                EditText edit = (EditText) findViewById(R.id.txtoffset);
                edit.setText(resultoffset);
                try {
                    offsetvalue = Double.parseDouble(resultoffset);
                    // Cleared so that only the first offset reply after an M851 request is read.
                    lastCommand = null;
                } catch (NumberFormatException e) {
                    // Not a number, as in "echo:busy: processing": the reply is still awaited.
                }
            }

            // These markers are the texts that BluetoothResponseHandler itself passes in for state
            // changes, not device data. A device line containing the same words would set the
            // labels too.
            if (message.contains("연결끊어짐")) {
                logTextView.append("연결끊어짐");
                tvblueresult = (TextView) findViewById(R.id.blueresult);
                tvblueresult.setText("Not connected");
                tvblueresult2 = (TextView) findViewById(R.id.txtblue2);
                tvblueresult2.setText("Not connected");
                tvblueresult3 = (TextView) findViewById(R.id.txtblue3);
                tvblueresult3.setText("Not connected");
                tvblueresult4 = (TextView) findViewById(R.id.txtblue4);
                tvblueresult4.setText("Not connected");
            }
            if (message.contains("연결중")) {
                logTextView.append("연결중이다끼핸호");
                tvblueresult = (TextView) findViewById(R.id.blueresult);
                tvblueresult.setText("연결중");
                tvblueresult2 = (TextView) findViewById(R.id.txtblue2);
                tvblueresult2.setText("연결중");
                tvblueresult3 = (TextView) findViewById(R.id.txtblue3);
                tvblueresult3.setText("연결중");
                tvblueresult4 = (TextView) findViewById(R.id.txtblue4);
                tvblueresult4.setText("연결중");
                blue_result = "연결중";
            }

            // Matches the text from the device-name message, which is the name followed by the
            // marker. All four labels show that whole text, and blue_result records the marker.
            if (message.contains("성공")) {
                blue_result = "성공";
                tvblueresult = (TextView) findViewById(R.id.blueresult);
                tvblueresult.setText(message);
                tvblueresult2 = (TextView) findViewById(R.id.txtblue2);
                tvblueresult2.setText(message);
                tvblueresult3 = (TextView) findViewById(R.id.txtblue3);
                tvblueresult3.setText(message);
                tvblueresult4 = (TextView) findViewById(R.id.txtblue4);
                tvblueresult4.setText(message);
                logTextView.append("연결되었다끼핸호");
            }

            // The label lets the catch leave the whole temperature block with break, so no display
            // update runs when the number cannot be read.
            temperature:
            if (message.contains("T:")) {
                // Reads the number between the first colon and the next space. For "T:21.5 /0.0"
                // this is 21.5, and the int cast makes it 21. A chunk with "T:" but no number
                // after the colon is no reading, and is only logged.
                try {
                    progress_temper = Double.parseDouble(message.split(":")[1].split(" ")[0]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    break temperature;
                }
                progress_temper_1 = (int) progress_temper;
                temperatureText = String.valueOf(progress_temper_1);
                currentTemperature = progress_temper_1;


                // The progress bar is on the last page. It can be found while that page is off
                // screen because of the offscreen limit.
                mProgress_1 = (ProgressBar) findViewById(R.id.vprogressbar);

                // Waits two seconds off the main thread, then posts the view changes back through
                // post(), because views may only be touched on the main thread. currentTemperature
                // is read after the wait, so a newer reading that arrived meanwhile is the one shown.
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {

                        }
                        // Set on the worker thread and read in the Runnable posted to the progress
                        // bar.
                        mProgressStatus = currentTemperature;
                        sendText(String.valueOf(currentTemperature));
                        // Update the progress bar

                        mProgress_1.post(new Runnable() {
                            public void run() {
                                // Subtracts 35 before setting the bar. A reading of 60 gives 25.
                                mProgress_1.setProgress(mProgressStatus - 35);
                            }
                        });
                        handler.sendEmptyMessage(0);
                    }

                    // Looks up the label from the worker thread, but sets the text through a post
                    // to the main-thread handler.
                    private void sendText(final String text1) {
                        final TextView tempText = (TextView) findViewById(R.id.txt4temp);
                        handler.post(new Runnable() {
                            public void run() {
                                tempText.setText(text1 + "℃");
                            }
                        });
                    }
                }).start();

            }
        }

        // The entry itself goes in after the parsers, so any markers they appended appear above
        // it.
        logTextView.append(msg);

        // Work-around for scrolling problem: get the position of the last line in the TextView, and then scroll to that line.
        int scrollAmount = logTextView.getLayout().getLineTop(logTextView.getLineCount()) - logTextView.getHeight();
        // If the text is 1200 pixels tall in an 800-pixel view, it scrolls to 400. When the text
        // fits, it scrolls back to the top.
        if (scrollAmount > 0)
            logTextView.scrollTo(0, scrollAmount);
        else
            logTextView.scrollTo(0, 0);

        // The field is emptied after incoming entries too, so text typed while replies arrive is
        // lost when needClean is on.
        if (clean) commandEditText.setText("");
    }


    /**
     * The name also goes into the subtitle. A null name, as stopConnection leaves it, is stored as
     * is.
     */
    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        getSupportActionBar().setSubtitle(deviceName);
    }

    //핸들러 블루투스 응답 처리
    private static class BluetoothResponseHandler extends Handler {
        /**
         * A weak reference, so the static handler does not keep a destroyed activity in memory.
         * Messages that arrive after the activity is gone are dropped.
         */
        private WeakReference<DeviceControlActivity> mActivity;

        public BluetoothResponseHandler(DeviceControlActivity activity) {
            mActivity = new WeakReference<DeviceControlActivity>(activity);
        }

        /**
         * onCreate calls this on every new instance, so messages reach the current screen.
         */
        public void setTarget(DeviceControlActivity target) {
            mActivity.clear();
            mActivity = new WeakReference<DeviceControlActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            // Runs on the thread that created the handler in onCreate, so appendLog and the view
            // updates run on the main thread.
            DeviceControlActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: // state change
                        Utils.log("MESSAGE_STATE_CHANGE: " + msg.arg1);
                        final ActionBar bar = activity.getSupportActionBar();
                        switch (msg.arg1) {
                            case 2: // connected
                                bar.setSubtitle(MSG_CONNECTED);
                                break;
                            case 1: // connecting
                                bar.setSubtitle(MSG_CONNECTING);
                                // The state is passed as incoming text, so appendLog's marker
                                // checks update the status labels.
                                activity.appendLog("연결중", false, false, activity.needClean);

                                break;
                            case 0: // not connected
                                bar.setSubtitle(MSG_NOT_CONNECTED);
                                activity.appendLog("연결끊어짐", false, false, activity.needClean);
                                break;
                        }
                        break;
                    case 2: // incoming data
                        // Each chunk is logged and parsed as it arrives. Listings and replies
                        // split over several chunks are pieced together in appendLog.
                        final String readMessage = (String) msg.obj;
                        if (readMessage != null) {
                            activity.appendLog(readMessage, false, false, activity.needClean);
                        }
                        break;
                    case 4: // device name
                        activity.setDeviceName((String) msg.obj);
                        // The appended marker is what appendLog checks for to show the connected
                        // device name on the status labels.
                        activity.appendLog(msg.obj + " 성공", false, false, activity.needClean);
                        break;
                }
            }
        }
    }
}
