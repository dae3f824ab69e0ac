/*
 * Runs a screensaver that shows downloaded photos, or a moving message when there are none.
 * onAttachedToWindow creates a main-thread Handler and registers event listeners.
 * onDreamingStarted builds two PictureViews and a progress layout, then starts DreamDownloader,
 * whose events update the progress bar and finally trigger StartDream or StartDreamNoPix.
 * StartDream schedules a Timer that, on each tick, downloads a random cached photo sized for the
 * screen, and SetImage swaps incoming bitmaps between the two views. Listeners hand all view work
 * to the Handler, and onDreamingStopped unregisters them and cancels the timer.
 */
package pook.picturesnearme.daydream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.PhotoDetailActivity;
import pook.picturesnearme.R;
import pook.picturesnearme.flickr.FlickrPhoto;
import pook.picturesnearme.flickr.SizeChecker;
import pook.picturesnearme.support.ImageDownloader;

public class Dream extends DreamService {

    /**
     * Bound to the main looper in onAttachedToWindow; listeners and timer tasks post to it because
     * they may run on other threads.
     */
    Handler handler;
    Context context;
    DreamDownloader dreamDownloader;
    /**
     * myRandom picks photos and screen positions; rotRandom only picks tilt angles.
     */
    Random myRandom = new Random();
    Random rotRandom = new Random();
    ProgressBar pb;
    /**
     * Counts the IncrementProgressBar events seen so far; it only changes inside handler posts, so
     * it is always updated on the main thread.
     */
    Integer progress;

    ViewGroup mainview;

    PictureView pictureView1;
    PictureView pictureView2;

    String filePath;
    /**
     * A value of 0 sends the next image to pictureView2 and fades out pictureView1; 1 does the
     * reverse. SetImage flips it after each image.
     */
    Integer currentPicture;

    /**
     * Set by whichever of StartDream or StartDreamNoPix runs; onDreamingStopped cancels it.
     */
    Timer timer;

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // In interactive mode, touches are delivered to the dream's views instead of ending the
        // dream.
        setInteractive(true);
        currentPicture = 0;
        dreamDownloader = new DreamDownloader(this);
        // Preferences must load before the PictureViews are built, because nightMode is read from
        // the downloader right after this.
        dreamDownloader.LoadPrefs();
        pictureView1 = new PictureView(Dream.this, dreamDownloader.nightMode);
        pictureView2 = new PictureView(Dream.this, dreamDownloader.nightMode);
        // Each view becomes GONE once its fade ends, so the faded view neither draws nor takes up
        // layout space.
        pictureView1.FadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                pictureView1.setVisibility(View.GONE);
            }
        });

        pictureView2.FadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                pictureView2.setVisibility(View.GONE);
            }
        });

        LayoutInflater inflater = (LayoutInflater)this.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        // The waiting layout with the progress bar stays on screen until a start event from the
        // downloader replaces it.
        this.mainview = (ViewGroup)inflater.inflate(R.layout.dreamwait, null);
        setContentView(mainview);
        pb = (ProgressBar)findViewById(R.id.pbLoading);
        this.progress = 0;
        // Called last, so pb already exists when progress events start to arrive.
        dreamDownloader.Download();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Only the dream's and its downloader's listeners go; the app's screens keep theirs.
        EventManager.unregisterAllEventListenersForContext(this);
        EventManager.unregisterAllEventListenersForContext(dreamDownloader);
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } finally {
            // Placed in finally so the views are removed even if cancelling the timer throws.
            mainview.removeAllViews();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        context = this;
        // onAttachedToWindow runs before onDreamingStarted, so this handler and the listeners
        // below are ready before Download can fire events. Every listener is registered with this
        // dream as its context, which is what onDreamingStopped unregisters.
        handler = new Handler(Looper.getMainLooper());
        super.setFullscreen(true);
        // Set up event listeners
        EventManager.registerEventListener(this, new GenericEventListener() {
            @Override
            public void eventTriggered(Object sender, Event evt) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        StartDream();
                    }
                });
            }
        }, DreamDownloader.StartDreamEvent.class);

        EventManager.registerEventListener(this, new GenericEventListener() {
            @Override
            public void eventTriggered(Object sender, Event evt) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        StartDreamNoPix();
                    }
                });
            }
        }, DreamDownloader.StartDreamNoPixEvent.class);

        EventManager.registerEventListener(this, new GenericEventListener() {
            @Override
            public void eventTriggered(Object sender, Event evt) {
                try {
                    // The payload is cast to Bitmap before posting; a payload of any other type
                    // throws here and is only logged.
                    final Bitmap b = (Bitmap)evt.getPayload();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Photo index 0 is passed because the event carries only the bitmap.
                            SetImage(b, 0);
                        }
                    });
                } catch (Exception e) {
                    Log.e("PicturesNearMe", "Error retrieving bitmap from event! " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, ImageDownloader.ImageDownloadCompleteEvent.class);

        EventManager.registerEventListener(this, new GenericEventListener() {
            @Override
            public void eventTriggered(Object sender, Event evt) {
                final Object payload = evt.getPayload();
                if (payload != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The payload's text must parse as an integer and becomes the bar's
                            // maximum; for example, a payload of 40 means 40 increments fill the
                            // bar.
                            pb.setMax(Integer.parseInt(payload.toString()));
                        }
                    });
                }
            }
        }, DreamDownloader.RaisePictureCount.class);

        EventManager.registerEventListener(this, new GenericEventListener() {
            @Override
            public void eventTriggered(Object sender, Event evt) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pb.setProgress((progress + 1));
                        progress = progress + 1;
                    }
                });
            }
        }, DreamDownloader.IncrementProgressBar.class);
    }

    private void StartDream() {
        try {
            LayoutInflater inflater = (LayoutInflater)this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            this.mainview = (ViewGroup)inflater.inflate(R.layout.dreampix, null);
            setContentView(mainview);
            mainview.addView(pictureView1);
            mainview.addView(pictureView2);
        }
        catch (Exception ex) {
            Log.e("PicturesNearMe", "Error setting viewcontent");
            ex.printStackTrace();
        }

        Log.d("PicturesNearMe", "Starting dream, image int " + Integer.toString(dreamDownloader.displaySeconds) + "s");
        // The first download starts 2000 ms after the pictures layout appears, then one runs every
        // displaySeconds seconds; for example, 10 gives a 10000 ms period. A value of zero or less
        // makes scheduleAtFixedRate throw.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so the download does not block the UI; a
                // null photo just skips this tick.
                FlickrPhoto photo = GetAPhoto();
                if(photo != null) {
                    String photoURL = GetURL(photo);
                    ImageDownloader imageDownloader = new ImageDownloader();
                    // filePath is only stored here; bitmaps reach the screen through the
                    // ImageDownloadCompleteEvent listener.
                    filePath = imageDownloader.download(photoURL, Dream.this.getApplicationContext());
                }
                else {
                    Log.e("PicturesNearMe", "GetAPhoto returned null!");
                }
            }

        }, 2000, dreamDownloader.displaySeconds * 1000);
    }

    private void StartDreamNoPix() {

        try {
            LayoutInflater inflater = (LayoutInflater)this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so the timer task can reach view and message later.
            final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dreamnopix, null);
            setContentView(view);
            final TextView message = (TextView)view.findViewById(R.id.txtNoPics);
            if(dreamDownloader.nightMode) {
                message.setTextColor(getResources().getColor(R.color.Grey87));
            }
            else {
                message.setTextColor(getResources().getColor(R.color.white));
            }

            //Timer to set animate the location of the TextView if pictures couldn't be found
            timer = new Timer();
            // Moves the message every displaySeconds seconds after a 5000 ms delay; the layout
            // change is posted to the handler because the TimerTask runs off the main thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The integer division happens first. A view 1920 pixels high gives
                            // 1920/100 = 19, and nextInt(100) gives 0..99, so the top margin falls
                            // in 0..1881. A view under 100 pixels high always gets 0.
                            int newPos = view.getHeight()/100 * myRandom.nextInt(100);
                            LinearLayout.LayoutParams llp =
                                    (LinearLayout.LayoutParams)message.getLayoutParams();
                            try {
                                llp.setMargins(0,newPos,0,0);
                                message.setLayoutParams(llp);
                            }
                            catch (Exception ex) {
                                Log.e("PicturesNearMe", "Tried setting nopix margin to "
                                        + Integer.toString(newPos));
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }, 5000, dreamDownloader.displaySeconds * 1000);
        }
        catch(Exception ex) {
            Log.w("PicturesNearMe", ex.getMessage());
        }

    }

    private FlickrPhoto GetAPhoto() {
        FlickrPhoto returnVal = null;

        // The index is uniform over 0 to Count() minus 1; for example, a Count() of 25 gives
        // 0..24.
        int newPhotoId = myRandom.nextInt(dreamDownloader.flickr.FlickrPhotos.Count());
        Log.d("PicturesNearMe", "Getting a photo for dream display, ID " + Integer.toString(newPhotoId));
        try {
            returnVal = dreamDownloader.flickr.FlickrPhotos.Get(newPhotoId);
            // Photos whose sizes were never loaded count as unusable; returning null tells the
            // timer task to skip this tick rather than retry.
            if (returnVal.availableSizes == null) {
                Log.d("PicturesNearMe", "Null sizes for photo " + returnVal.id + ", asking for another picture...");
                returnVal = null;
            }
        } catch (Exception ex) {
            Log.e("PicturesNearMe", "Error getting photo " + Integer.toString(newPhotoId));
            ex.printStackTrace();
            returnVal = null;
        }
        return returnVal;
    }

    private String GetURL(FlickrPhoto photo) {
        String url = "";
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try {
                // getSize fills in the display's pixel dimensions; on platforms without it, the
                // NoSuchMethodError fallback uses the older getWidth and getHeight.
                display.getSize(size);
            }
            catch(NoSuchMethodError e) {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            int width = size.x;
            int height = size.y;
            SizeChecker sizeChecker = new SizeChecker();
            // SizeChecker picks a URL from the photo and the screen dimensions; an empty result
            // falls back to a URL built from farm, server, id and secret.
            url = sizeChecker.GetBestPhotoSize(photo, width, height);
            if (url == "") {
                url = "http://farm" + photo.farm + ".staticflickr.com/" + photo.server + "/"
                        + photo.id + "_" + photo.secret + "_z.jpg";
            }
        } catch (Exception e) {
            Log.e("PicturesNearMe", "Error finding image url: " + e.getMessage());
            e.printStackTrace();
            // Any failure yields an empty URL, which is then passed to the downloader unchanged.
            url = "";
        }
        return url;
    }

    private void SetImage(Bitmap bitmap, int photoIndex) {
        try {
            // nextInt(60) gives 0..59, so the tilt ranges from -30 to 29 degrees.
            int rotAngle = rotRandom.nextInt(60) - 30;
            if (currentPicture == 0) {
                pictureView2.SetBitmap(bitmap, rotAngle);
                pictureView2.PhotoIndex = photoIndex;
                currentPicture = 1;
                RandomizeLayout(pictureView2, rotAngle);
                pictureView1.FadeOut();
            } else {
                pictureView1.SetBitmap(bitmap, rotAngle);
                pictureView1.PhotoIndex = photoIndex;
                currentPicture = 0;
                RandomizeLayout(pictureView1, rotAngle);
                pictureView2.FadeOut();
            }
        }
        catch (Exception ex) {
            if(mainview == null) {
                Log.e("PicturesNearMe", "Mainview is null");
            }
            ex.printStackTrace();
        }
    }

    private void RandomizeLayout(PictureView pictureView, int rotAngle) {
        try {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams)pictureView.getLayoutParams();
            // This reserves extra space for the tilt: the width grows by |sin θ| times the width,
            // and the height term is |cos θ| times the height, since sin(90−θ) equals cos θ. For a
            // 400×300 view at 30 degrees these are 200 and 259, so the left margin is drawn from 0
            // up to the container width minus 601, and the top margin from 0 up to the container
            // height minus 560.
            double sinval = Math.abs(Math.sin(Math.toRadians(rotAngle)));
            int extraWidth = (int)(lp.width * sinval);
            sinval = Math.abs(Math.sin(Math.toRadians(90 - rotAngle)));
            int extraHeight = (int) (lp.height * sinval);

            // If the container is not larger than these sums, nextInt gets a bound of zero or less
            // and throws; the catch then leaves the previous margins in place.
            int newHpos = myRandom.nextInt((mainview.getWidth() - (lp.width + extraWidth)));
            int newVpos = myRandom.nextInt(mainview.getHeight() - (lp.height + extraHeight));
            lp.setMargins(newHpos, newVpos, 0, 0);
            pictureView.setLayoutParams(lp);
            Log.d("PicturesNearMe", "Setting margin " + Integer.toString(newHpos) + ","
                    + Integer.toString(newVpos) + ",0,0");
        } catch (Exception ex) {
            Log.e("PicturesNearMe", "Errrrrrr" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The index is sent as an int extra under the key "id", so the receiving activity must read it
     * with that key and type.
     */
    private void ShowPhotoDetails(int photoIndex) {
        Intent PhotoDetailIntent = new Intent(getBaseContext(), PhotoDetailActivity.class);
        PhotoDetailIntent.putExtra("id",photoIndex);
        startActivity(PhotoDetailIntent);
    }
}
