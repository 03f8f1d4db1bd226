/*
 * Downloads a city database over HTTP into a temp file on external storage and then imports it,
 * while showing progress and a swipeable pager of city info. A local broadcast from the hosting
 * DownloadActivity starts or cancels the work. DownloaderThread streams the file and runs the
 * import on that same background thread. Both post Message codes to DownloadHandler, which updates
 * the views on the main thread. Cancelling works by interrupting the worker, which checks the flag
 * between reads. A finished import records the last-update time through the activity.
 */
package hub.mnetalking.com.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import hub.mnetalking.com.MneTalking;
import hub.mnetalking.com.R;
import hub.mnetalking.com.activities.DownloadActivity;
import hub.mnetalking.com.helpers.DataBaseHelper;
import hub.mnetalking.com.helpers.StringHelper;
import hub.mnetalking.com.models.CityInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class HomeDownloadFragment extends Fragment implements View.OnClickListener{

    /**
     * Codes used as Message.what by the workers and switched on in DownloadHandler; STARTED
     * carries the size in KB in arg1, and UPDATE_PROGRESS_BAR carries the running KB in arg1.
     */
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
    public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
    public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
    public static final int MESSAGE_CONNECTING_STARTED = 1004;

    /**
     * ERROR carries its text in obj, and the handler ignores it when obj is not a String.
     */
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
    public static final int MESSAGE_IMPORT_STARTED = 1006;

    /**
     * The download action code, and the only case DownloaderThread acts on once a file is fully
     * read.
     */
    private static final int DOWNLOAD_DATABASE = 1;

    /**
     * Holds the latest worker; startDbDownload refuses to start a second one while this is alive,
     * and the cancel message interrupts it.
     */
    private Thread downloaderThread;

    private ProgressBar downloadProgress;
    private ImageButton cancel_download_btn;
    private DownloadHandler downloadHandler;
    private LayoutInflater mInflater;
    private ViewPager info_pager;
    private CirclePageIndicator info_pager_title;
    private InfoPagerAdapter infoPagerAdapter;
    private List<CityInfo> cityInfoList;
    private StartDownloadReceiver startDownloadReceiver;

    private TextView progress_detail;
    private TextView progress_percent;

    /**
     * Written by the import on the worker thread and read by checkImportState right after on that
     * same thread.
     */
    private boolean dbDownloaded = false;
    // The worker threads outlive the fragment's attachment, so they read the app through this.
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Not retained, so a configuration change builds a new fragment with a new handler and
        // receiver.
        setRetainInstance(false);
        // The activity's inflater is kept for the pager adapter, which inflates pages outside
        // onCreateView.
        mInflater = getActivity().getLayoutInflater();
        appContext = getActivity().getApplicationContext();
        // Built on the main thread, so messages sent from the worker threads are handled on the
        // main looper where views may be touched.
        downloadHandler = new DownloadHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.home_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // These view fields stay null until now, which is why every handler case null-checks them
        // before use.
        info_pager = (ViewPager)getView().findViewById(R.id.info_pager);
        info_pager_title = (CirclePageIndicator) getView().findViewById(R.id.info_pager_title);
        downloadProgress = (ProgressBar) getView().findViewById(R.id.downloadProgress);
        downloadProgress.setIndeterminate(false);
        cancel_download_btn = (ImageButton) getView().findViewById(R.id.cancel_download_btn);
        cancel_download_btn.setOnClickListener(this);

        progress_detail = (TextView) getView().findViewById(R.id.progress_detail);
        progress_percent = (TextView) getView().findViewById(R.id.progress_percent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Registered here and unregistered in onDestroy, so start and cancel broadcasts reach the
        // fragment for its whole lifetime after the activity exists.
        startDownloadReceiver = new StartDownloadReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startDownloadReceiver,
                new IntentFilter(MneTalking.START_DOWNLOAD_INTENT));
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startDownloadReceiver);
    }

    /**
     * Skipped when the host is not a DownloadActivity, so the last-update time is only stored
     * there.
     */
    private void setLastUpdate(){

        if(getActivity() instanceof DownloadActivity){

            ((DownloadActivity)getActivity()).setLastUpdate();
        }
    }

    /**
     * Builds a fresh adapter each call and rebinds the indicator to the pager; a null list leaves
     * the pager as it was.
     */
    private void setInfoData(){

        if(cityInfoList != null)
        {
            infoPagerAdapter = new InfoPagerAdapter();
            info_pager.setAdapter(infoPagerAdapter);
            info_pager_title.setViewPager(info_pager);

            infoPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts to the activity's download broadcasts, reading the action from the DOWNLOAD_EXTRA
     * string.
     */
    private class StartDownloadReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast with the extra refreshes the info pager from the current city first;
            // only the two known actions then start or cancel, and any other value just refreshes.
            if(intent.getExtras() != null && intent.getStringExtra("DOWNLOAD_EXTRA") != null){

                // Casts the host without a check, so this receiver expects to be inside a
                // DownloadActivity.
                cityInfoList = ((DownloadActivity)getActivity()).getCurrentCity().getInfo();
                setInfoData();

                if(intent.getStringExtra("DOWNLOAD_EXTRA").equals(MneTalking.ACTION_START_DOWNLOAD))
                    startDbDownload();

                if(intent.getStringExtra("DOWNLOAD_EXTRA").equals(MneTalking.ACTION_CANCEL_DOWNLOAD))
                    cancelDownload();
            }
        }
    }


    /**
     * Reads cityInfoList live on every call; setInfoData creates it only after the list is
     * non-null.
     */
    private class InfoPagerAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return cityInfoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, since instantiateItem returns the inflated view
            // itself.
            return view == object;
        }

        //called to inflate the view and set it in the container
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated with no parent and then added to the container at index 0; the pager is
            // left to position it.
            View city_info_view = mInflater.inflate(R.layout.city_info_item, null);
            TextView city_info_title = (TextView) city_info_view.findViewById(R.id.city_info_title);
            city_info_title.setText(cityInfoList.get(position).getTitle());

            TextView city_info_description = (TextView) city_info_view.findViewById(R.id.city_info_description);
            city_info_description.setText(cityInfoList.get(position).getDescription());

            container.addView(city_info_view, 0); //add inflated view to swipe pager
            return city_info_view;
        }

        /**
         * Removes the page view that instantiateItem returned for this position.
         */
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }


    }

    private class DownloadHandler extends Handler
    {
        @Override
        public void handleMessage(Message _msg)
        {
            // A download left running by a fragment that is gone has no screen to update.
            if (!isAdded())
                return;
            switch (_msg.what)
            {
                case MESSAGE_DOWNLOAD_STARTED:

                    // Sets the bar's max to the size in KB from arg1 and resets progress, so later
                    // progress values share that unit.
                    if(_msg.obj != null && _msg.obj instanceof String)
                    {
                        int maxValue = _msg.arg1;

                        if(downloadProgress != null && progress_percent != null && progress_detail != null)
                        {
                            downloadProgress.setIndeterminate(false);
                            downloadProgress.setProgress(0);
                            downloadProgress.setMax(maxValue);

                            progress_detail.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case MESSAGE_DOWNLOAD_COMPLETE:

                    if(downloadProgress != null && progress_percent != null && progress_detail != null && cancel_download_btn != null)
                    {
                        downloadProgress.setIndeterminate(true);
                        progress_percent.setText(getResources().getString(R.string.download_complete));
                        progress_detail.setText("");
                        progress_detail.setVisibility(View.GONE);
                        cancel_download_btn.setVisibility(View.GONE);
                    }
                    break;

                case MESSAGE_UPDATE_PROGRESS_BAR:

                    if(downloadProgress != null && progress_percent != null && progress_detail != null)
                    {
                        // Progress and max are both in KB; with max 3072 and progress 1536 the bar
                        // sits halfway and the text shows the two sizes after kb2mb.
                        int currentProgress = _msg.arg1;
                        int maxVal = downloadProgress.getMax();

                        downloadProgress.setProgress(currentProgress);
                        progress_percent.setText(StringHelper.percentage(currentProgress, maxVal));
                        progress_detail.setText(StringHelper.kb2mb(currentProgress) + "/"
                                + StringHelper.kb2mb(maxVal));
                    }
                    break;

                case MESSAGE_DOWNLOAD_CANCELED:

                    // The interrupt only sets the flag; the worker stops at its next loop check,
                    // deletes the partial file and sends no more messages.
                    if(downloaderThread != null)
                        downloaderThread.interrupt();

                    if(downloadProgress != null && progress_percent != null && progress_detail != null)
                    {
                        downloadProgress.setProgress(0);
                        progress_percent.setText(getResources().getString(R.string.download_canceled));
                        progress_detail.setText("");
                        progress_detail.setVisibility(View.GONE);
                    }

                    // After a cancel the host goes back to its connectivity screen.
                    if(getActivity() instanceof DownloadActivity) {
                        ((DownloadActivity) getActivity()).showConnectivityFragment();
                    }
                    break;

                case MESSAGE_CONNECTING_STARTED:

                    // Switches to an indeterminate bar while the connection is being opened and
                    // the size is not yet known.
                    if(_msg.obj != null && _msg.obj instanceof String)
                    {
                        if(downloadProgress != null && progress_percent != null && progress_detail != null)
                        {
                            progress_percent.setText(getResources().getString(R.string.connecting_dbb));
                            progress_detail.setText("");
                            progress_detail.setVisibility(View.GONE);

                            downloadProgress.setIndeterminate(true);
                        }
                    }

                    break;

                case MESSAGE_ENCOUNTERED_ERROR:

                    // Shows the error text in the percent label, shows a fixed toast, and returns
                    // the host to its connectivity screen.
                    if(_msg.obj != null && _msg.obj instanceof String)
                    {
                        String _errorMessage = (String)_msg.obj;

                        if(progress_percent != null){
                            progress_percent.setText(_errorMessage);
                        }

                        // The toast always uses the generic download error string, whatever text
                        // came in obj.
                        Toast.makeText(HomeDownloadFragment.this.getActivity(), getResources().getString(R.string.download_error), Toast.LENGTH_LONG).show();

                        //switch back to the connectivity fragment
                        if(getActivity() instanceof DownloadActivity) {
                            ((DownloadActivity) getActivity()).showConnectivityFragment();
                        }
                    }
                    break;

                case MESSAGE_IMPORT_STARTED:

                    // Hides cancel during import, since cancelling only interrupts the download
                    // loop and the import would not stop.
                    if(downloadProgress != null && progress_percent != null && progress_detail != null && cancel_download_btn != null)
                    {
                        downloadProgress.setIndeterminate(true);
                        progress_percent.setText(getResources().getString(R.string.download_importing));
                        progress_detail.setText("");
                        progress_detail.setVisibility(View.GONE);
                        cancel_download_btn.setVisibility(View.GONE);
                    }

                    break;

            }
        }
    }

    /**
     * Imports the finished download; DownloaderThread calls its run directly, so it runs on the
     * downloader's own thread rather than a new one.
     */
    private class ImportThread extends Thread{

        private File importFile;

        private Message msg;

        public ImportThread(File _importFile)
        {
            importFile = _importFile;
        }

        @Override
        public void run()
        {
            // Posted first so the UI switches to the importing state before the import starts.
            msg = Message.obtain(downloadHandler, MESSAGE_IMPORT_STARTED);
            downloadHandler.sendMessage(msg);

            try
            {
                // dbDownloaded is set only after createDataBase returns, so a failed import never
                // updates the last-update time. COMPLETE is posted before the helper is closed.
                DataBaseHelper.getInstance(appContext).createDataBase();
                msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_COMPLETE);
                downloadHandler.sendMessage(msg);

                DataBaseHelper.getInstance(appContext).close();

                dbDownloaded = true;
                checkImportState();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                // An import failure is reported with the generic error text, the same as an
                // unexpected download failure.
                msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, appContext.getResources().getString(R.string.download_error));
                downloadHandler.sendMessage(msg);
                // The thread ends after the error message has been posted.
            }

        }
    }

    /**
     * Only acts once the import has set dbDownloaded, so the last-update time is recorded only
     * after a successful import.
     */
    private void checkImportState(){

        if(dbDownloaded)
            setLastUpdate();
    }

    /**
     * Streams the URL to a fixed temp file, sending progress in KB, and on a full read runs the
     * step chosen by downloadAction.
     */
    public class DownloaderThread extends Thread
    {
        private String downloadUrl;
        private String fileName;
        private final int downloadAction;

        private Message msg;
        /**
         * Used both as the read chunk size and as the output buffer size.
         */
        private static final int DOWNLOAD_BUFFER_SIZE = 4096;

        public DownloaderThread(int _downloadAction, String _downloadUrl, String _fileName)
        {
            downloadAction = _downloadAction;
            downloadUrl = _downloadUrl;
            fileName = _fileName;
        }

        @Override
        public void run()
        {
            // downloadUrl is sent as obj only so the CONNECTING case's String check passes; the
            // handler never shows it.
            msg = Message.obtain(downloadHandler, MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
            downloadHandler.sendMessage(msg);

            try
            {
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Ten-second connect and read timeouts turn a stalled server into an exception,
                // which the catch-all reports as a download error.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                // getContentLength returns -1 when the size is unknown; -1 / 1024 is 0 in integer
                // division, so the bar gets max 0. A 3,145,728-byte file gives 3072 KB.
                int fileSize = conn.getContentLength(); //size of download in bytes
                int fileSizeInKB = fileSize / 1024;
                // fileName only travels as obj to pass the handler's String check; the output path
                // below is built from DB_TEMP directly.
                msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_STARTED, fileSizeInKB, 0, fileName);
                downloadHandler.sendMessage(msg);

                BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream());

                // The path is the external storage root, then the package name, then DB_TEMP; any
                // old copy is deleted first so the new stream starts from an empty file.
                File outFile = new File(Environment.getExternalStorageDirectory()
                        + "/" + appContext.getPackageName() + "/" + DataBaseHelper.DB_TEMP);
                outFile.delete();
                FileOutputStream fileStream = new FileOutputStream(outFile);
                BufferedOutputStream outStream = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);

                byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
                int totalRead = 0;
                int bytesRead;

                // The interrupt flag is checked before each read, so a cancel stops at a chunk
                // boundary; read returns -1 at end of stream, which also ends the loop.
                while((!isInterrupted()) && (bytesRead = inStream.read(data, 0, data.length)) >= 0)
                {
                    outStream.write(data, 0, bytesRead);
                    totalRead += bytesRead;
                    // Each chunk sends a progress message; after 10,000 bytes totalRead/1024 gives
                    // 9 KB, so a chunk smaller than a KB can repeat the same value.
                    int totalReadInKB = totalRead/1024;
                    msg = Message.obtain(downloadHandler, MESSAGE_UPDATE_PROGRESS_BAR, totalReadInKB, 0);
                    downloadHandler.sendMessage(msg);
                }
                // The streams are closed before the interrupt check so the file is complete or can
                // be deleted.
                outStream.close();
                fileStream.close();
                inStream.close();
                conn.disconnect();

                // A cancelled download leaves no partial file and skips the import.
                if(isInterrupted())
                    outFile.delete();
                else
                {
                    switch(downloadAction)
                    {
                        case DOWNLOAD_DATABASE:
                            // run is called directly, so the import blocks this worker until it
                            // ends, and isAlive stays true until then, which keeps startDbDownload
                            // from starting another download.
                            new ImportThread(outFile).run();
                            break;
                    }
                }
            }
            catch(MalformedURLException e)
            {
                // A malformed URL and a missing file each get their own literal message; anything
                // else falls to the generic handler.
                String errMsg = "Bad url";

                msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
                downloadHandler.sendMessage(msg);
            }
            catch(FileNotFoundException e)
            {
                String errMsg = "file not found";

                msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
                downloadHandler.sendMessage(msg);
            }
            catch(Exception e)
            {
                // Catches every other failure, including timeouts and other I/O errors, and
                // reports it with the localized error text.
                msg = Message.obtain(downloadHandler, MESSAGE_ENCOUNTERED_ERROR, 0, 0, appContext.getResources().getString(R.string.download_error));
                downloadHandler.sendMessage(msg);
            }
        }

    }

    public void startDbDownload()
    {
        // A live worker makes a repeated start request do nothing; a finished or never-started one
        // is replaced.
        if (downloaderThread == null || !downloaderThread.isAlive())
        {
            // Reads the URL from the host's current city, so the host must be a DownloadActivity.
            downloaderThread = new DownloaderThread(DOWNLOAD_DATABASE, ((DownloadActivity)getActivity()).getCurrentCity().getUrl(), DataBaseHelper.DB_TEMP);
            downloaderThread.start();
        }
    }

    public void cancelDownload()
    {
        // Routed through the handler so the interrupt and the view reset both run on the main
        // thread, whether the cancel came from the button or from a broadcast.
        Message msg = Message.obtain(downloadHandler, MESSAGE_DOWNLOAD_CANCELED);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {

        // Only the cancel button is wired to this listener.
        switch (v.getId()){

            case R.id.cancel_download_btn:
                cancelDownload();
                break;
        }
    }
}
