/*
 * JavaScript bridge that plays audio through a single reused MediaPlayer. getMediaPlayer creates
 * the player lazily, resets it, sets the source from an app asset or from a path or URL, and
 * starts asynchronous preparation. setDataSource only prepares the sound, while play also starts
 * it once preparation finishes. release frees the player, and the next call creates a fresh one.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;

public class audioManager {
    MediaPlayer mPlayer;
    private Context context;
    private WebView webView;
    private Activity activity;
    /**
     * Set only when a player is created, so later calls that reuse the player leave the first path
     * here. It is cleared by release.
     */
    String  yuyinSource;
    public audioManager(Context context, WebView webView, Activity activity){
        this.context = context;
        this.webView = webView;
        this.activity = activity;

    }

    @JavascriptInterface
    public void  setDataSource(String url){
       getMediaPlayer(context,url);
    }
    @JavascriptInterface
    public void play(String url){
        // The prepared listener set next replaces the logging listener that getMediaPlayer just
        // installed, so this sound starts as soon as it is prepared.
        getMediaPlayer(context,url);
        if(mPlayer!=null){
                // prepareAsync has only begun: start once the player is prepared
                mPlayer.setOnPreparedListener(MediaPlayer::start);
        }
    }

    @JavascriptInterface
    public void release(){

        // Setting the field to null after release makes the next getMediaPlayer call build a new
        // player instead of touching the released one.
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            yuyinSource =null;
        }
    }

    private   MediaPlayer getMediaPlayer(Context context,String videoPlayUrlPath) {
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                yuyinSource = videoPlayUrlPath;
            }
            // reset returns the player to the idle state, so a new source can be set even while an
            // earlier sound is playing or has finished.
            mPlayer.reset();
            if(videoPlayUrlPath.startsWith("file:///android_asset")){
                AssetManager assetManager =    context.getAssets();
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(videoPlayUrlPath.replace("file:///android_asset/", ""));
                mPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }else{
                // Any other string, such as a file path or http URL, is passed to MediaPlayer
                // unchanged.
                mPlayer.setDataSource(videoPlayUrlPath);
            }
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // After playback ends the player goes back to idle; the next call resets it
                    // again anyway before setting a source.
                    mp.reset();
                }
            });

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                   Log.d("wanwuzhilian","音频准备完毕");
                }
            });

            // Returns immediately; whichever prepared listener is set when preparation completes
            // decides whether playback starts.
            mPlayer.prepareAsync();

        } catch (IOException e) {
            // An IOException from opening the asset or setting the source is only printed, and the
            // player is still returned.
            e.printStackTrace();

        }
        return mPlayer;
    }
}
