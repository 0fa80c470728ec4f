/*
 * Counts steps from accelerometer samples and reports the running total to the page in the
 * WebView. The JavaScript-callable start and stop methods register and unregister a StepDetector
 * with the SensorManager. Inside the detector, each sample goes through a fourth-order recursive
 * filter per axis, becomes the vector magnitude minus 10, is smoothed by two chained 10-sample
 * moving averages, and then feeds a rise-then-fall hysteresis detector. Each detected step
 * increments total_steps and posts a call to app.mobileStep_callback with that total through
 * handler.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class stepSdk{

    private Context context;
    private WebView webView;
    private Activity activity;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed stepSdk;
     * onSensorChanged uses it to run evaluateJavascript on that thread.
     */
    private Handler handler = new Handler(); 
    private StepDetector stepDetector;
    private SensorManager sensorManager;

    public stepSdk(Context context,WebView webView,Activity activity){
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    /**
    * 开始计步
    */
    @JavascriptInterface
    public void startMobileStep(){
        // Each call builds a fresh StepDetector with zeroed filter state and count and registers
        // it; a second start without a stop first unregisters the earlier listener.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        //TYPE_ACCELEROMETER为加速传感器
        Sensor dectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //计步监听器
        if (stepDetector != null) sensorManager.unregisterListener(stepDetector);
        // The 20000 passed to registerListener below is a sampling period in microseconds, so
        // samples are requested 20 ms apart; the filters and averages count samples, not time.
        stepDetector = new StepDetector();
        //注册步数监听器，获取x，y，z三轴加速度变化值
        sensorManager.registerListener(stepDetector, dectorSensor, 20000);
    }

    /**
    * 移除事件监听
    */
    @JavascriptInterface
    public void stopMobileStep(){
        // Does nothing if startMobileStep was never called, since sensorManager is only set there.
        if (sensorManager != null) sensorManager.unregisterListener(stepDetector);
    }


    /**
     * 计步监听器，需实现SensorEventListener接口
     */
    public class StepDetector implements SensorEventListener {

        //常量
        private static final int SAMPLESTATUS_END = 0;
        private static final int SAMPLESTATUS_START = 1;
        /**
         * Length of smothbufa and smothbufb, the window of each moving average.
         */
        private static final int smoth_buflen = 10;
        /**
         * Used in both directions in getsteps: for one step, the smoothed signal must climb more
         * than 1.5 above its running minimum and then drop more than 1.5 below its running
         * maximum.
         */
        private static final float samplestatusSwitchthreshold = 1.5f;
        private int total_steps = 0;//总步数
        /**
         * Both buffers start zeroed and shift left by one slot per sample, with index 0 the
         * oldest; the matching _sum fields keep running totals, so the buffers are never
         * re-summed.
         */
        private float smothbufa[] = new float [smoth_buflen];
        private float smothbufb[] = new float [smoth_buflen];
        private float smothbufa_sum = 0;
        private float smothbufb_sum = 0;
        /**
         * Per-axis filter histories: beforex holds the last four inputs and beforey the last four
         * outputs, with index 0 the most recent, so the three axes never share state.
         */
        private double X_filter_beforex[] = new double[4];
        private double X_filter_beforey[] = new double[4];
        private double Y_filter_beforex[] = new double[4];
        private double Y_filter_beforey[] = new double[4];
        private double Z_filter_beforex[] = new double[4];
        private double Z_filter_beforey[] = new double[4];
        private int samplestatus = SAMPLESTATUS_END;
        private float baselinevalueMin = 0;
        private float baselinevalueMax = 0;
        /**
         * filter_a holds the four feedback terms that follow an implied leading 1, and filter_b
         * holds the five feed-forward terms; all three axis filters share them. Both 1 plus the a
         * terms and the sum of the b terms come to about 0.0771895, so a constant input settles to
         * the same constant output.
         */
        private final double filter_a[] = {-2.369513007182038, 2.31398841441588, -1.054665405878567, 0.187379492368185};
        private final double filter_b[] = {0.004824343357716, 0.019297373430865, 0.028946060146297, 0.019297373430865, 0.004824343357716};
        //构造器  
        public StepDetector(){ 
          total_steps = 0;
        } 
       
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
          if(event.sensor.getType()==Sensor.TYPE_ORIENTATION){
             float x = event.values[0];
             float y = event.values[1];
             float z = event.values[2];
          }
          else if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            x = Xhighfilter(x);
            y = Yhighfilter(y);
            z = Zhighfilter(z);
            float wholeacc = (float)Math.sqrt(x*x+y*y+z*z)-10;
            // 两级滑动平均平滑
            smothbufa_sum = smothbufa_sum + wholeacc - smothbufa[0];
            // The sum drops smothbufa[0] before the shift because that slot holds the oldest
            // sample, the one leaving the window; for example, sum 5.0, oldest 0.3 and new 0.8
            // give 5.5.
            for(int loop=0; loop <smoth_buflen-1; loop++){
                smothbufa[loop]=smothbufa[loop+1]; 
            }
            smothbufa[smoth_buflen-1] = wholeacc;
            // For the first nine samples the buffer still holds zeros, so the average ramps up
            // from 0 instead of starting at the signal's level.
            float t_acc = smothbufa_sum/smoth_buflen;
            smothbufb_sum = smothbufb_sum + t_acc - smothbufb[0];
            for(int loop=0; loop <smoth_buflen-1; loop++){
                smothbufb[loop]=smothbufb[loop+1]; 
            }
            smothbufb[smoth_buflen-1] = t_acc ; 
            float t_acc1 = smothbufb_sum/smoth_buflen;
            // getsteps returns true only on the falling half of a swing, so the count rises once
            // per full rise-and-fall cycle.
            if(getsteps(t_acc1)){
              total_steps=total_steps+1;
              handler.post(new Runnable() {
              @Override
                public void run() {
                    webView.evaluateJavascript("javascript:app.mobileStep_callback("+total_steps+")", new ValueCallback<String>(){
                      @Override
                      public void onReceiveValue(String info) {

                      }
                  });
                }
              });
            }
          }
          else if(event.sensor.getType()==Sensor.TYPE_LINEAR_ACCELERATION){
              double x = event.values[0];
              double y = event.values[1];
              float z = event.values[2];
          }
        }
        /**
         * Works as a two-state hysteresis on the smoothed value. Example starting with min 0 in
         * END: a sample of 1.6 is more than 1.5 above min, so the state becomes START and max
         * restarts at 0, then rises to 1.6. A later 2.0 raises max to 2.0. A drop to 0.4 is 1.6
         * below max, so one step is counted, the state returns to END, and min is set to 2.0 and
         * then lowered to 0.4 by the running-minimum update.
         */
        private Boolean getsteps(float t_smoothsample){
            Boolean Checkednum = false;

            if(samplestatus==SAMPLESTATUS_END){
                if((t_smoothsample>=baselinevalueMin)&&(t_smoothsample-baselinevalueMin>samplestatusSwitchthreshold)){
                    samplestatus = SAMPLESTATUS_START;
                    baselinevalueMax = 0;
                }
            }else if(samplestatus==SAMPLESTATUS_START){
                if((baselinevalueMax>=t_smoothsample)&&(baselinevalueMax-t_smoothsample) > samplestatusSwitchthreshold){
                    samplestatus = SAMPLESTATUS_END;
                    baselinevalueMin = baselinevalueMax;
                    Checkednum = true;
                }
            }
            // The running extremes are updated on every call, after the state check, so each new
            // swing is measured from the sample that ended the previous one.
            if (baselinevalueMin>t_smoothsample)
                baselinevalueMin=t_smoothsample;
            if (baselinevalueMax<t_smoothsample)
                baselinevalueMax=t_smoothsample;
            return Checkednum;
        }
       
        private float Xhighfilter(float x_x){
          double y_y,x_temp; 
          // Direct-form recurrence: output = b0·input + b1..b4 times the four previous inputs,
          // minus a1..a4 times the four previous outputs.
          x_temp = filter_b[0]*x_x + filter_b[1]*X_filter_beforex[0] + filter_b[2]*X_filter_beforex[1] + filter_b[3]*X_filter_beforex[2]+ filter_b[4]*X_filter_beforex[3];
          y_y = x_temp - filter_a[0]*X_filter_beforey[0] - filter_a[1]*X_filter_beforey[1] - filter_a[2]*X_filter_beforey[2] - filter_a[3]*X_filter_beforey[3];
          // The histories shift only after the output is computed; shifting first would feed the
          // current input in as if it were a past one.
          X_filter_beforex[3] = X_filter_beforex[2];
          X_filter_beforex[2] = X_filter_beforex[1];
          X_filter_beforex[1] = X_filter_beforex[0];
          X_filter_beforex[0] = x_x;
          X_filter_beforey[3] = X_filter_beforey[2];
          X_filter_beforey[2] = X_filter_beforey[1];
          X_filter_beforey[1] = X_filter_beforey[0];
          X_filter_beforey[0] = y_y;
          return (float)y_y;
        }
        /**
         * Same recurrence as Xhighfilter, using the Y-axis history arrays.
         */
        private float Yhighfilter(float x_x){
          double y_y,x_temp; 
          x_temp = filter_b[0]*x_x + filter_b[1]*Y_filter_beforex[0] + filter_b[2]*Y_filter_beforex[1] + filter_b[3]*Y_filter_beforex[2]+ filter_b[4]*Y_filter_beforex[3];
          y_y = x_temp - filter_a[0]*Y_filter_beforey[0] - filter_a[1]*Y_filter_beforey[1] - filter_a[2]*Y_filter_beforey[2] - filter_a[3]*Y_filter_beforey[3];
          Y_filter_beforex[3] = Y_filter_beforex[2];
          Y_filter_beforex[2] = Y_filter_beforex[1];
          Y_filter_beforex[1] = Y_filter_beforex[0];
          Y_filter_beforex[0] = x_x;
          Y_filter_beforey[3] = Y_filter_beforey[2];
          Y_filter_beforey[2] = Y_filter_beforey[1];
          Y_filter_beforey[1] = Y_filter_beforey[0];
          Y_filter_beforey[0] = y_y;
          return (float)y_y;
        }
        /**
         * Same recurrence as Xhighfilter, using the Z-axis history arrays.
         */
        private float Zhighfilter(float x_x){
          double y_y,x_temp; 
          x_temp = filter_b[0]*x_x + filter_b[1]*Z_filter_beforex[0] + filter_b[2]*Z_filter_beforex[1] + filter_b[3]*Z_filter_beforex[2]+ filter_b[4]*Z_filter_beforex[3];
          y_y = x_temp - filter_a[0]*Z_filter_beforey[0] - filter_a[1]*Z_filter_beforey[1] - filter_a[2]*Z_filter_beforey[2] - filter_a[3]*Z_filter_beforey[3];
          Z_filter_beforex[3] = Z_filter_beforex[2];
          Z_filter_beforex[2] = Z_filter_beforex[1];
          Z_filter_beforex[1] = Z_filter_beforex[0];
          Z_filter_beforex[0] = x_x;
          Z_filter_beforey[3] = Z_filter_beforey[2];
          Z_filter_beforey[2] = Z_filter_beforey[1];
          Z_filter_beforey[1] = Z_filter_beforey[0];
          Z_filter_beforey[0] = y_y;
          return (float)y_y;
        }
    }
}
