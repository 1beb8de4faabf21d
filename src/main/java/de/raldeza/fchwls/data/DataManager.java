/*
 * Coordinates loading the app's asset catalogue: choosing a region, logging in, fetching the
 * payload JSON, filtering it and working out which asset files must be downloaded. Fetches go
 * through JsonToFileTask.getJson with a target file name and this object as listener. The mRequest
 * field records which kind of fetch is outstanding, so receivedJson can dispatch to processRegion,
 * processPayload or processLogin. processPayload parses the saved payload on a background task,
 * applies the brand, language, asset type and region filters, and fills mDownloadQueue with
 * missing or outdated files. It then tells the DataCallbacks listener to download and display,
 * while the jsonLoading and jsonParsing flags keep a second fetch or parse from starting.
 */
package de.raldeza.fchwls.data;

import android.content.Context;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.bitmap.AsyncTask;
import de.raldeza.fchwls.json.AssetFilter;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.task.JsonToFileTask;
import de.raldeza.fchwls.util.AppUtil;
import de.raldeza.fchwls.util.PrefUtil;
import de.raldeza.fchwls.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

import timber.log.Timber;

public class DataManager implements JsonToFileTask.JsonListener {

    /**
     * Created eagerly when the class loads; setContext must be called on it before any method that
     * touches files or preferences.
     */
    private static final DataManager instance = new DataManager();

    private static final String PAYLOAD_FILE = "payload.json";

    private static final String REGIONS_FILE = "regions.json";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String FILE_ABOUT = "about.html";

    private Context mContext;

    /**
     * Holds each file to fetch in insertion order, without duplicates; getDownloadQueue hands out
     * this same list, so a caller polling it empties it here too.
     */
    private final LinkedList<DownloadElement> mDownloadQueue = new LinkedList<>();

    /**
     * Null until a payload parse starts and again after reset; a fresh parser replaces it on every
     * parse.
     */
    private JsonParser mPayload;

    private DataCallbacks mDataCallbacks;

    private FileManager mFileManager;

    /**
     * Tells receivedJson which fetch it is answering; it is set before each fetch and reset to
     * NONE after handling, so only the latest request kind is remembered.
     */
    private Request mRequest;

    private AssetFilter mBrandsAssetFilter;

    private AssetFilter mLanguagesAssetFilter;

    private AssetFilter mAssetTypesAssetFilter;

    /**
     * Carries the uid from the start of a login fetch to its answer; it reaches the preferences
     * only on an HTTP 200 reply.
     */
    private String mUidTemp;

    /**
     * jsonLoading is true from the start of a payload download until receivedJson; jsonParsing
     * covers the background parse until onPostExecute.
     */
    private boolean jsonLoading = false;

    private boolean jsonParsing = false;

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * sets the context and creates the file manager
     *
     * @param context
     */
    public void setContext(Context context) {
        // Every file operation below goes through the FileManager created here.
        this.mContext = context;
        mFileManager = new FileManager(mContext);
    }

    public void setCallbacks(DataCallbacks callbacks) {
        this.mDataCallbacks = callbacks;
    }

    public JsonParser getPayload() {
        return mPayload;
    }

    /**
     * Reads the regions file already saved on disk; no network request is made.
     */
    public List<String> getRegions() {
        JsonParser regionsJson = new JsonParser(REGIONS_FILE, mFileManager);

        return regionsJson.getRegions();
    }


    public Queue<DownloadElement> getDownloadQueue() {
        return mDownloadQueue;
    }


    /**
     * Returns true when the payload branch was taken, whether or not anything could be loaded yet;
     * false means a region has to be chosen first.
     */
    public synchronized boolean init() {
        Timber.d("---init---");
        boolean hasPayload = false;


        // A region is needed only for a user who is not logged in and has no saved region.
        if (needsRegion()) {
            // get the regions and decide which have to chosen
            getAsyncRegions();

        } else {
            getAsyncPayload();

            hasPayload = true;
        }

        return hasPayload;
    }

    /**
     * With deleteAssets it removes the saved payload and the whole local asset folder, while the
     * regions file and the about page stay. In every case it drops the in-memory payload, the
     * queue, the busy flags and the saved filter choices.
     */
    public void reset(boolean deleteAssets) {
        Timber.d("---reset---");

        if (deleteAssets) {
            // delete all
            // 1. private files
            // 2. public files
            Timber.v("deleting assets");

            mFileManager.deletePrivateFile(PAYLOAD_FILE);

            try {
                // The local parent folder is resolved to its canonical path before deletion; an
                // IOException is only logged and leaves the files in place.
                File f = mFileManager.getPublicFile(
                        StringUtil.getLocalParentFile(mContext).getCanonicalPath());

                Timber.v("delete dir: %s", f.getCanonicalPath());
                mFileManager.deletePublicFile(f.getCanonicalPath());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mPayload = null;
        mDownloadQueue.clear();
        jsonLoading = false;
        jsonParsing = false;

        // clear filter
        PrefUtil.setFilterBrands(mContext, null);
        PrefUtil.setFilterLanguages(mContext, null);
        PrefUtil.setFilterAssetTypes(mContext, null);
        // -1 marks no navigation position as selected.
        PrefUtil.setSelectedNavPos(mContext, -1);
        Timber.v("---");
    }

    public void login(String login, String pass) {
        Timber.d("---login---");

        mRequest = Request.LOGIN;

        // create uid
        String uid = getUid(login, pass);
        // getUid() yields the anonymous uid only when nobody is logged in; for a logged-in user it
        // yields the stored uid, so entering that same user's credentials again also lands in this
        // branch.
        boolean equalsAnonymUser = uid.equals(getUid());

        if (equalsAnonymUser) {
            // cant login with the anonymous user
            if (mDataCallbacks != null) {
                mDataCallbacks.handleLogin(false, "do not login with the default login!");
            }
        } else {
            // fetch the payload for the logged in user
            String url = mContext.getString(R.string.url_showRegions, uid);
            mUidTemp = uid;

            Timber.v("fetch login");
            JsonToFileTask.getJson(mContext, url, PAYLOAD_FILE, this);
        }

    }

    @Override
    public void receivedJson(int status) {
        // Cleared before dispatching so that the guard in processPayload lets the parse start.
        jsonLoading = false;
        Timber.v("receive %s json", mRequest);

        if (mRequest == Request.REGIONS) {
            // check if a right region has to be chosen
            processRegion();

        } else if (mRequest == Request.PAYLOAD) {
            processPayload();

        } else if (mRequest == Request.LOGIN) {
            processLogin(status);
        }

        // Reset after handling, so a later callback without a new fetch matches no branch.
        mRequest = Request.NONE;
    }




    private void processLogin(int status) {
        Timber.v("login: status: %s", status);
        // On 200 the uid is stored and the file just downloaded is parsed; 403 reports wrong
        // credentials; any other status reports an unknown error and stores nothing.
        if (status == HttpURLConnection.HTTP_OK) {

            // set uid in preferences
            PrefUtil.setUid(mContext, mUidTemp);
            mUidTemp = null;

            if (mDataCallbacks != null) {
                mDataCallbacks.handleLogin(true, "");
            }

            processPayload();

        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            if (mDataCallbacks != null) {
                mDataCallbacks.handleLogin(false, "your credentials are incorrect, login failed");
            }

        } else {
            if (mDataCallbacks != null) {
                mDataCallbacks.handleLogin(false, "login failed due to some unknown error");
            }
        }

    }

    private void processPayload(){
        Timber.v("receive payload");

        AsyncTask<InputStream, Void, Void> asyncTask = new AsyncTask<InputStream, Void, Void>() {

            @Override
            protected Void doInBackground(InputStream... params) {
                // Set on the background thread and cleared on the UI thread in onPostExecute, so
                // it spans the whole parse.
                jsonParsing = true;
                // the parser opens the payload file itself
                IOUtils.closeQuietly(params[0]);

                try {
                    // create filters and add to new payload
                    createFilters(false);

                    // create payload
                    createPayload();

                    // a logged-in user sees only the assets of their allowed regions
                    addRegionsFilter();

                    mPayload.parsePayload();

                    // create download queue
                    findMissing();

                } catch (IOException e) {
                    // An IOException stops the work part way; onPostExecute still runs and the
                    // callbacks fire with whatever mPayload and the queue hold.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                jsonParsing = false;

                // display data
                if (mDataCallbacks != null) {
                    // downloadMissing comes before displayAssets, after findMissing has filled the
                    // queue.
                    mDataCallbacks.downloadMissing();
                    mDataCallbacks.displayAssets();
                }
            }
        };

        /*
         * 1. check is loading
         * 2. check is parsing
         */

        Timber.v("start parsing payload json: %s loading, %s parsing",
                jsonLoading ? "" : "no", jsonParsing ? "" : "no");
        // While a download or parse is running, this call is dropped rather than queued, and the
        // payload file is opened only when a parse actually starts.
        if(!jsonLoading && !jsonParsing) {
            asyncTask.execute(mFileManager.getPrivateFileContent(PAYLOAD_FILE));
        }
    }

    private void processRegion() {
        // check which region has to be picked
        JsonParser regionJson = new JsonParser(REGIONS_FILE, mFileManager);

        // selectRegion is called when no region is saved or the saved one is no longer offered,
        // for example a saved "north" with offered regions ["east", "west"]; a saved region that
        // is still offered needs no prompt.
        List<String> regions = regionJson.getRegions();
        Timber.v("received regions: %s", regions);

        String previousRegion = PrefUtil.getSelectedRegion(mContext);

        if (mDataCallbacks != null) {
            if (previousRegion == null) {
                mDataCallbacks.selectRegion(regions);

            } else if (!regions.contains(previousRegion)) {
                mDataCallbacks.selectRegion(regions);
            }
        }

    }

    private boolean needsRegion() {
        // check if the user is logged in
        boolean loggedIn = PrefUtil.isLoggedIn(mContext);
        String previousRegion = PrefUtil.getSelectedRegion(mContext);

        // if the user is not logged in and no region is selected
        return !loggedIn && previousRegion == null;
    }

    /**
     * Queues every listed update without comparing against local files, skipping entries whose
     * local path falls outside the local folder; a missing key or a non-numeric size throws out of
     * the loop.
     */
    private void addUpdates(List<Map> upds) {
        for (Map m : upds) {

            // create object
            String rName = m.get("recordName").toString();
            String category = m.get("assetType").toString();
            String path = m.get("path").toString();
            long size = Long.parseLong(m.get("assetFileSize").toString());
            String localPath = StringUtil.getLocalPath(mContext, category, rName);
            if (!isInsideLocalParent(localPath)) {
                Timber.v("local path: %s is outside of the local folder", localPath);
                continue;
            }

            DownloadElement de = new DownloadElement(path, localPath, size);
            addDownloadElement(de);
        }
    }


    // iterate over all assets and find which assets are missing or outdated locally
    private void findMissing() {
        // Each asset map must hold recordName, assetType, path, assetFileSize and
        // fileModificationDate.
        List<Map> allAssets = mPayload.getAllAssets();

        for (Map m : allAssets) {
            // create object
            String recordName = m.get("recordName").toString();
            String category = m.get("assetType").toString();
            String path = m.get("path").toString();
            long size = Long.parseLong(m.get("assetFileSize").toString());
            String assetModificationDate = m.get("fileModificationDate").toString();
            // The format "yyyy-MM-dd HH:mm:ss" is read as UTC, so the parsed time does not depend
            // on the device time zone.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date assetDate = null;
            try {
                assetDate = df.parse(assetModificationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // check if local file exists
            String localPath = StringUtil.getLocalPath(mContext, category, recordName);
            if (!isInsideLocalParent(localPath)) {
                Timber.v("local path: %s is outside of the local folder", localPath);
                continue;
            }
            // A file missing locally is queued whatever its date.
            if (!mFileManager.existPublicFile(localPath)) {
                Timber.v("local path: %s does not exit", localPath);

                DownloadElement de = new DownloadElement(path, localPath, size);
                addDownloadElement(de);

            } else {
                Date localDate = mFileManager.getModificationDate(localPath);
                // An asset date that does not parse leaves the local file as it is.
                if (assetDate != null && localDate.before(assetDate)) {
                    // outdated, update
                    DownloadElement de = new DownloadElement(path, localPath, size);
                    addDownloadElement(de);
                }
            }
        }

        Timber.d("found missing: %s", getDownloadQueue().size());
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator keeps a sibling such as "/data/assets2/x" from passing for the base
     * "/data/assets". An IOException returns false and the asset is skipped.
     */
    private boolean isInsideLocalParent(String localPath) {
        try {
            String base = StringUtil.getLocalParentFile(mContext).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void addDownloadElement(DownloadElement de) {
        // contains relies on DownloadElement.equals, which compares source and target only, so an
        // entry that differs only in size is not added again.
        if (!mDownloadQueue.contains(de)) {
            mDownloadQueue.offer(de);
        }
    }


    /**
     * fetch regions online, or use the offline version from disk if no network is available
     */
    private synchronized void getAsyncRegions() {

        // Set before the network check so that the direct receivedJson call below also reaches
        // processRegion.
        mRequest = Request.REGIONS;
        Timber.d("get regions");

        // get offline version if not online
        if (!AppUtil.isNetworkAvailable(mContext)) {

            // as well load the file from disk and pass it
            if (mFileManager.existPrivateFile(REGIONS_FILE)) {
                Timber.v("manually call receive regions with regions from disc");
                // Offline with a saved regions file, the callback runs synchronously with HTTP_OK;
                // offline without one nothing happens and no callback fires.
                receivedJson(HttpURLConnection.HTTP_OK);
            }

        } else {

            // fetch regions
            String uid = getUid();
            // init reaches this only for a user who is not logged in, so getUid yields the
            // anonymous uid here.
            String url = mContext.getString(R.string.url_showRegions, uid);

            Timber.v("fetch regions");
            JsonToFileTask.getJson(mContext, url, REGIONS_FILE, this);
        }
    }

    private synchronized void getAsyncPayload() {
        // The saved payload is parsed only when none is in memory; a payload already in memory is
        // shown as it is; with neither, nothing appears until the fetch below finishes.
        if (mFileManager.existPrivateFile(PAYLOAD_FILE) && mPayload == null) {
            // load the payload json from the offline version
            // if not already loaded/processed
            processPayload();

        } else if (mPayload != null) {
            // otherwise display assets from memory

            if (mDataCallbacks != null) {
                mDataCallbacks.displayAssets();
            }

        }

        // fetch payload
        if (AppUtil.isNetworkAvailable(mContext)) {
            String previousRegion = PrefUtil.getSelectedRegion(mContext);
            previousRegion = StringUtil.encodeStringToUrl(previousRegion);

            mRequest = Request.PAYLOAD;

            String uid = getUid();
            String url;

            // Logged-in users fetch the regions URL with their own uid; everyone else fetches the
            // payload URL with the saved region and the anonymous uid.
            if (PrefUtil.isLoggedIn(mContext)) {
                url = mContext.getString(R.string.url_showRegions, uid);
                Timber.v("fetch payload for user");

            } else {
                url = mContext.getString(R.string.url_payloadForUser, previousRegion, uid);
                Timber.v("fetch payload for region: %s", previousRegion);
            }

            Timber.v("start loading payload json: %s loading, %s parsing",
                    jsonLoading ? "" : "no", jsonParsing ? "" : "no");
            // Skipped while another download or parse runs, although mRequest has already been set
            // to PAYLOAD above.
            if(!jsonParsing && !jsonLoading) {
                jsonLoading = true;
                JsonToFileTask.getJson(mContext, url, PAYLOAD_FILE, this);
            }
        }
    }

    /**
     * Builds a new parser over the saved payload file and attaches each non-null filter; the
     * actual parse happens later in parsePayload.
     */
    private void createPayload() throws IOException{
        // create updates payload
        mPayload = null;
        mPayload = new JsonParser(DataManager.PAYLOAD_FILE, mFileManager);

        // brand filter
        if (mBrandsAssetFilter != null) {
            mPayload.addFilter(mBrandsAssetFilter);
        }

        // language filter
        if (mLanguagesAssetFilter != null) {
            mPayload.addFilter(mLanguagesAssetFilter);
        }

        //category filter
        if (mAssetTypesAssetFilter != null) {
            mPayload.addFilter(mAssetTypesAssetFilter);
        }
    }

    /**
     * Each filter comes from the preferences, and a missing or empty set gives a null filter,
     * meaning no restriction. An existing payload gets its filters replaced in place;
     * resetDownload set to true also empties the queue.
     */
    public void createFilters(boolean resetDownload) {
        Set<String> brands = PrefUtil.getFilterBrands(mContext);
        Set<String> languages = PrefUtil.getFilterLanguages(mContext);
        Set<String> categories = PrefUtil.getFilterAssetTypes(mContext);

        Timber.v("allowed brands: %s", brands);
        Timber.v("allowed languages: %s", languages);
        Timber.v("allowed categories: %s", categories);

        mBrandsAssetFilter = createFilter("brands", brands);
        mLanguagesAssetFilter = createFilter("language", languages);
        mAssetTypesAssetFilter = createFilter("assetType", categories);

        // clear old filters
        if (mPayload != null) {
            mPayload.clearFilter();

            // add new filters
            mPayload.addFilter(mBrandsAssetFilter);
            mPayload.addFilter(mLanguagesAssetFilter);
            mPayload.addFilter(mAssetTypesAssetFilter);

            // the user's allowed regions were cleared with the others
            addRegionsFilter();
        }


        if (resetDownload) {

            mDownloadQueue.clear();
        }

    }

    private void addRegionsFilter() {

        // get regions
        Set<String> regions = mPayload.getAllowedRegionsFromUser();
        // Only a non-empty set of regions adds a filter on salesRegions; null or empty lets every
        // region through.
        if (regions != null && !regions.isEmpty()) {

            mPayload.addFilter(createFilter("salesRegions", regions));
        }
    }

    private AssetFilter createFilter(final String assetAttribute, final Set<String> allowedValues) {
        AssetFilter filter = null;
        if (allowedValues != null && !allowedValues.isEmpty()) {

            filter = new AssetParamFilter(assetAttribute, allowedValues);

        }

        return filter;
    }


    /**
     * Hashes the lowercased name, the password and the anonymous_brand string with AppUtil.SHA1,
     * so "Max" and "max" give the same uid, while the password's case matters. If hashing throws,
     * the unhashed concatenation is returned.
     */
    private String getUid(String name, String pass) {

        String uid = name.toLowerCase() + pass + mContext.getString(R.string.anonymous_brand);
        try {
            uid = AppUtil.SHA1(uid);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return uid;
    }

    private String getUid() {
        String uid = "";

        // if the user logged in, use his uid
        if (!PrefUtil.isLoggedIn(mContext)) {
            String user = mContext.getString(R.string.anonymous_user);
            String passwd = mContext.getString(R.string.anonymous_password);

            uid = getUid(user, passwd);

        } else {
            uid = PrefUtil.getUid(mContext);
        }

        return uid;
    }

    public void saveAbout(InputStream html) {
        mFileManager.saveToPrivateFile(FILE_ABOUT, html);
    }

    public String loadAbout() {
        String html = null;

        try {
            html = Jsoup.parse(mFileManager.getPrivateFile(FILE_ABOUT), "UTF8").select("body").first().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html;
    }

    public boolean hasAbout(){
        return mFileManager.existPrivateFile(FILE_ABOUT);
    }

    public interface DataCallbacks {

        /**
         * is called when payload is processed
         */
        void displayAssets();

        /**
         * is called when regions were received and no valid region is selected yet
         */
        void selectRegion(List<String> regions);

        void downloadMissing();

        void handleLogin(boolean success, String message);

        void showLogin();
    }

    /**
     * One file to fetch: from is the payload's path, to is the local target and size is the
     * payload's assetFileSize. Equality uses from and to only.
     */
    public class DownloadElement {
        public final String from;
        public final String to;
        public final long size;


        public DownloadElement(String from, String to, long size) {
            this.from = from;
            this.to = to;
            this.size = size;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof DownloadElement) {
                DownloadElement de = (DownloadElement) o;

                if (from.equals(de.from) && to.equals(de.to)) {
                    equals = true;
                }
            }

            return equals;
        }

        @Override
        public String toString() {
            // With from "a", to "b" and size 10, toString gives "DownloadElement@from: a ,to: b
            // ,size: 10 ".
            String strFormat = "%1$s: %2$s ";
            String strFrom = String.format(strFormat, "from", from);
            String strTo = String.format(strFormat, "to", to);
            String strSize = String.format(strFormat, "size", size);

            return DownloadElement.class.getSimpleName() +
                    "@" + strFrom + "," + strTo + "," + strSize;
        }
    }

    private enum Request {
        REGIONS, PAYLOAD, LOGIN, NONE
    }

    /**
     * Keeps each asset whose attribute, read as text, contains any allowed value as a substring;
     * for example, allowed {"DE"} keeps a salesRegions value of "DE,AT". Assets without the
     * attribute are dropped.
     */
    private class AssetParamFilter implements AssetFilter {

        private String mAssetAttribute;

        private Set<String> mAllowedValues;

        private AssetParamFilter(String assetAttribute, Set<String> allowedValues) {
            this.mAssetAttribute = assetAttribute;
            this.mAllowedValues = allowedValues;
        }


        @Override
        public Collection<Map> filterAssets(Collection<Map> assets) {
            Collection<Map> filteredAssets = new LinkedList<>();

            for (Map asset : assets) {
                Object rawValue = asset.get(mAssetAttribute);
                String value = rawValue != null ? rawValue.toString() : null;

                if (value != null) {

                    for (String allowedVal : mAllowedValues) {

                        if (value.contains(allowedVal)) {
                            filteredAssets.add(asset);

                            // Stops at the first match so an asset is added once even when several
                            // allowed values match.
                            break;
                        }
                    }
                }
            }

            return filteredAssets;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEquals = false;

            if(o instanceof AssetParamFilter) {
                AssetParamFilter f = (AssetParamFilter) o;

                // Two filters are equal when they check the same attribute against equal sets of
                // allowed values.
                if(mAssetAttribute.equals(f.mAssetAttribute)
                        && mAllowedValues.equals(f.mAllowedValues)) {

                    isEquals = true;
                }
            }

            return isEquals;
        }

        @Override
        public String toString() {
            return AssetParamFilter.class.getSimpleName()+
                    "@attribute="+mAssetAttribute+",allowedValues="+mAllowedValues;
        }
    }

}
