/*
 * Hosts the app's screens as fragments in one container, starts and binds the demo service, and
 * closes the shared database on destroy. showFragment names each fragment and its back-stack entry
 * after the fragment's class, and onBackPressed relies on that to find the top fragment and let it
 * block the back key. The service field is filled only once the binding connects and is cleared on
 * disconnect, so callers must handle null.
 */
package com.lorrevan.ocr_demo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ocr.db.OcrDatabase;
import app.ui.settings.BaseFragment;

import com.lorrevan.ocr_demo.fragment.MainMenuFragment;
import com.lorrevan.ocr_demo.service.OcrDemoService;
import com.lorrevan.ocr_plate_demo.R;

public class MainActivity extends AppCompatActivity {
    public OcrDemoService service = null;

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int number = fragmentManager.getBackStackEntryCount();
        if (number > 0) {
            //栈顶页面可拦截返回键
            String lastTag = fragmentManager.getBackStackEntryAt(number - 1).getName();
            // The cast expects every fragment pushed with a back-stack entry to be a BaseFragment;
            // while it reports loading, the back key is swallowed.
            if (((BaseFragment) (fragmentManager.findFragmentByTag(lastTag))).isLoadingEnabled())
                return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window has this mode when content is attached.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  //弹出键盘时调整布局大小
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Only on first creation; after a restore the fragment manager brings back the fragments
        // it had.
        if (savedInstanceState == null) {
            showFragment(new MainMenuFragment(), false);
        }
        Intent ocrDemoServiceIntent = new Intent(this, OcrDemoService.class);
        // Starting as well as binding keeps the service running after unbindService in onDestroy,
        // until it is stopped.
        startService(ocrDemoServiceIntent);
        bindService(ocrDemoServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        OcrDatabase ocrDatabase;
        // Takes the shared database holder under the class lock, creating one if none exists, then
        // closes its connection if open and clears both the connection and the holder so a later
        // use starts fresh.
        synchronized (OcrDatabase.class) {
            if (OcrDatabase.instance == null) {
                OcrDatabase.instance = new OcrDatabase();
            }
            ocrDatabase = OcrDatabase.instance;
        }
        SQLiteDatabase database = ocrDatabase.database;
        if (database != null && database.isOpen()) {
            ocrDatabase.database.close();
        }
        ocrDatabase.database = null;
        OcrDatabase.instance = null;

        unbindService(serviceConnection);
    }

    public void popBackStackToRoot() {
        // Removes only the topmost back-stack entry, and the fragment manager carries the pop out
        // later rather than at once.
        getSupportFragmentManager().popBackStack();
    }

    public void showFragment(Fragment fragment, boolean back) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.replace(R.id.mainRootView, fragment, fragment.getClass().getName());
        if(back){
            // The back-stack entry is named with the fragment's class name.
            tran.addToBackStack(fragment.getClass().getName());
        }
        // Commits even after the activity's state is saved, at the cost of the transaction
        // possibly not surviving a restore.
        tran.commitAllowingStateLoss();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            service = ((OcrDemoService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

}
