/*
 * Loops microphone sound straight back out to the speaker while drawing its waveform. Once
 * record-audio permission is held, initViews builds a 16000 Hz mono 16-bit AudioRecord and
 * AudioTrack, attaches a Visualizer to the track's session to feed waveView, and wires the
 * switches and buttons. Turning micSwitch on starts an AudioLoopThread, which copies small chunks
 * from the recorder to the track until the shared looping flag goes false; onPause and onResume
 * stop and restart it. The Bluetooth switch first needs location permission (request 2002), then
 * opens BluetoothActivity for result 1002 or falls back to the system Bluetooth settings.
 */
package com.tool.mimimicphone;

import ak.sh.ay.musicwave.MusicWave;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.lafonapps.common.base.BaseActivity;
import com.tool.mimimicphone.util.FeedbackMailer;
import com.tool.mimimicphone.util.MarketRater;
import com.wodemaikef.ci.R;

import java.util.ArrayList;

public class DemoActivity extends BaseActivity implements View.OnClickListener {

  int recordBufferSize;
  int playBufferSize;
  boolean enabled = true;
  /**
   * Written on the UI thread and polled by AudioLoopThread; volatile makes a false written here
   * visible to the loop so that it exits.
   */
  volatile boolean looping = false;
  AudioRecord audioRecord;
  AudioTrack audioTrack;
  SeekBar volumeSeekBar;
  /**
   * Filled from the BluetoothActivity result, so it stays null until that activity returns
   * RESULT_OK.
   */
  ArrayList<BluetoothDevice> connectedDevices = null;
  private LinearLayout bannerContainer;
  private MusicWave waveView;
  private Visualizer visualizer;
  private CustomSwitch micSwitch;
  private Switch bluetoothSwitch;
  private Handler mainHandler;

  /**
   * True for 2000 ms after the exit toast; a back press inside that window finishes the activity.
   */
  private boolean exitPending;
  /**
   * Set after the first back press, so the rate dialog is offered once per activity instance.
   */
  private boolean rateDialogShown;

  /**
   * The dialog cannot be cancelled, so the OK button, which finishes the activity, is the only way
   * out.
   */
  private void showErrorAndExit(CharSequence text) {
    new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure))
            .setMessage(text)
            .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .setCancelable(false)
            .show();
  }

  private void setupVisualizer(int audioSessionId) {
    visualizer = new Visualizer(audioSessionId);
    // Index 1 of the range is the largest capture size the device allows.
    visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);


    // The rate is half of getMaxCaptureRate, in milliHertz as the Visualizer API uses. The two
    // flags ask for waveform captures only, so onFftDataCapture is never fed.
    visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
      @Override public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
          int samplingRate) {

        // Called for each waveform capture at the rate set below; the capture bytes are handed to
        // waveView unchanged.
        waveView.a(bytes);
      }

      @Override public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

      }
    }, Visualizer.getMaxCaptureRate() / 2, true, false);

    // Capture does not begin until the visualizer is enabled.
    visualizer.setEnabled(true);
  }

  @Override protected ViewGroup getBannerViewContainer() {
    // Looked up on the first call and cached, so later calls skip findViewById.
    if (this.bannerContainer == null) {
      this.bannerContainer = findViewById(R.id.banner_view_container);
    }
    return this.bannerContainer;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_demo);
    Log.d("DemoActivity", "onCreate: ");

    // Views and audio objects are set up only once RECORD_AUDIO is granted, either right here or
    // later from onRequestPermissionsResult.
    checkPermissions();
  }

  private void checkPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // When location is missing it is asked for together with the mic, so both answers arrive in
      // one 2001 result with the mic at index 0.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, 2001);
      } else {
        ActivityCompat.requestPermissions(DemoActivity.this, new String[] {
          Manifest.permission.RECORD_AUDIO,
        }, 2001);
      }
    } else {
      initViews();
    }
  }

  private void openBluetoothSettings() {
    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
  }

  private void initViews() {
    ImageButton settingAdBtn = findViewById(R.id.setting_ad);
    settingAdBtn.setVisibility(View.VISIBLE);
    settingAdBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAd();
      }
    });

    micSwitch = findViewById(R.id.switch1);
    micSwitch.setOnSwitchChangedListener(new CustomSwitch.OnSwitchChangedListener() {
      @Override
      public void onSwitchChanged(CustomSwitch switchButton, int status) {
        // Status 1 means on. Any other status clears looping, which ends a running AudioLoopThread
        // after its current read.
        looping = status == 1;
        if (looping) {
          // Each switch-on starts a fresh thread that shares the same audioRecord and audioTrack.
          new AudioLoopThread().start();
        }
      }
    });

    bluetoothSwitch = findViewById(R.id.bluetooth_switch);
    bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          Log.d("DemoActivity", "onSwitchChanged: 开启蓝牙设置界面");
          startBluetoothConnect();
        } else {
          // Turning the switch off switches the whole Bluetooth adapter off, not just one
          // connection. This also runs when code calls setChecked(false), because the listener
          // fires on that change too.
          BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // 断开蓝牙连接
            bluetoothAdapter.disable();
          }
          Log.d("DemoActivity", "onSwitchChanged: 断开蓝牙连接");
        }
      }
    });

    ImageButton settingBtn = findViewById(R.id.settingBtn);
    settingBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        FeedbackMailer.getInstance(DemoActivity.this).sendFeedback();
      }
    });

    findViewById(R.id.setting_score).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        MarketRater.openStorePage();
      }
    });

    // 设置音频采样率
    int soFrequency = 16000;
    // 设置声道
    int soChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // 音频数据格式
    int soAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    // 计算缓冲区大小并实例化AudioRecord
    recordBufferSize = AudioRecord.getMinBufferSize(soFrequency,soChannelConfiguration,soAudioEncoding);
    Log.e("", "recBufSize:" + recordBufferSize);
    // Both minimums come from the platform for these exact settings. The recorder and track are
    // built once with them and never rebuilt, so a change of rate, channel or encoding must be
    // made in all three values together.
    playBufferSize = AudioTrack.getMinBufferSize(soFrequency,soChannelConfiguration,soAudioEncoding);
    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, soFrequency, soChannelConfiguration, soAudioEncoding, recordBufferSize);
    // The track plays on the music stream in streaming mode, so AudioLoopThread can write data as
    // it arrives.
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, soFrequency, soChannelConfiguration, soAudioEncoding, playBufferSize, AudioTrack.MODE_STREAM);


    volumeSeekBar = findViewById(R.id.skbVolume);
    volumeSeekBar.setMax(100);
    // Progress 50 of 100 matches the 0.5 gain set on the next line, keeping the bar and the track
    // in step.
    volumeSeekBar.setProgress(50);
    audioTrack.setStereoVolume(0.5f, 0.5f);

    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Gain is applied only when the user lets go of the bar. For example, progress 75 of max
        // 100 gives 0.75 on both channels.
        float gain = (float)seekBar.getProgress() / seekBar.getMax();
        audioTrack.setStereoVolume(gain, gain);
      }
    });

    waveView = findViewById(R.id.waveView);

    Log.d("DemoActivity", "localInit: " + audioTrack.getAudioSessionId());
    // The visualizer uses the track's session, so the waveform follows the audio the track plays.
    setupVisualizer(audioTrack.getAudioSessionId());

    // 创建和主线程关联的handler
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override protected void onDestroy() {
    // Ends the whole process, taking any running AudioLoopThread and both audio objects with it.
    Process.killProcess(Process.myPid());
    super.onDestroy();
  }

  @Override public void onPause() {
    // Only the loop flag is cleared. The switch keeps its on state, so onResume can tell that the
    // loop should restart.
    if (micSwitch != null && micSwitch.getStatus()) {
      looping = false;
    }

    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();

    if (micSwitch != null && micSwitch.getStatus()) {
      // This check keeps a second thread from starting while looping is still true.
      if (!looping) {
        looping = true;
        new AudioLoopThread().start();
      }
    }
  }

  @Override
  public void onClick(View v) {

  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the back key, so the default back behaviour never runs; only the
    // finish() call below ends the activity.
    boolean res = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (exitPending) {
        finish();
      } else {
        // Trace: the first back press shows the rate dialog, and the second shows the exit toast
        // and arms exitPending. A third press within 2000 ms finishes the activity; after 2000 ms
        // the next press shows the toast again.
        if(!rateDialogShown) {
          MarketRater.showRateDialog(DemoActivity.this);
          rateDialogShown = true;
        }else{

          Toast.makeText(DemoActivity.this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
          exitPending = true;
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              exitPending = false;
            }
          }, 2000);
        }
      }
    } else {
      res = super.onKeyDown(keyCode, event);
    }

    return res;
  }

  // 通过频率，声道数，一次的位数 算出10毫秒内得到的字节数
  public int computeBytesPer10Ms(int frequency, int channelCount, int bytes) {
    // Sample rate times bytes per sample times channels gives bytes per second, and dividing by
    // 100 leaves a 10 ms share, e.g. 16000 × 1 × 2 / 100 = 320.
    return frequency * bytes * channelCount / 100;
  }

  /**
   * Runs off the UI thread so the blocking read and write calls do not stall it. It loops until
   * looping is false, then stops both the track and the recorder.
   */
  private class AudioLoopThread extends Thread {

    @Override public void run() {
      try {
        //音频数据大小，分段播放
        int size = computeBytesPer10Ms(16000, 2, 1);
        //创建byte数组用于保存采样数据
        byte[] buffer = new byte[size];
        //开始录音
        audioRecord.startRecording();
        // Both are started each time a thread starts, because each thread stops them again when it
        // leaves the loop.
        audioTrack.play();
        // Each pass reads up to 320 bytes and writes only the count actually read, copied into a
        // new array of exactly that size.
        while (looping) {
          //获取数据
          int bufferReadSize = audioRecord.read(buffer, 0, size);
          //创建新数组保存记录的数据
          byte[] datas = new byte[bufferReadSize];
          //拷贝数据到新的数组当中
          System.arraycopy(buffer, 0, datas, 0, bufferReadSize);

          //音频数据输出传送端
          audioTrack.write(datas, 0, datas.length);
        }

        audioTrack.stop();
        audioRecord.stop();

      } catch (Throwable t) {
        // Any error ends only this thread; it is printed to the log and not shown to the user.
        t.printStackTrace();
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1002:
        // If BluetoothActivity returns OK with no connected devices, the switch is unchecked, and
        // through its listener that also turns the adapter off.
        if(resultCode == Activity.RESULT_OK){
          // 获取已经连接的蓝牙设备
          connectedDevices = data.getParcelableArrayListExtra("CONNECTED_DEVICES_KEY");
          if(connectedDevices == null || connectedDevices.size() == 0){
            // 如果没有连接任何蓝牙设备，就关闭蓝牙开关
            Log.d("DemoActivity", "onActivityResult: 没有任何已经连接的设备");
            bluetoothSwitch.setChecked(false);
          }
        }
        break;
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 2001:
        // The mic is always index 0 of request 2001. A denial shows the exit dialog, and the break
        // leaves only the for loop; a grant runs initViews. Index 1 exists only when location was
        // requested too, and a location denial just shows a toast.
        for (int i = 0; i < permissions.length; i++) {
          if (i == 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
              showErrorAndExit(getResources().getString(R.string.app_cannot_run_without_mic_permission));
              break;
            } else {
              initViews();
            }
          } else if (i == 1) {
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
              Toast.makeText(this,
                      getResources().getString(R.string.cannot_use_bluetooth),
                      Toast.LENGTH_SHORT)
                      .show();
            }
          }
        }
        break;
      case 2002:
        // If location is granted, BluetoothActivity opens without a result. If it is denied, or the
        // request was interrupted with empty arrays, the system Bluetooth settings open instead.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startActivity(new Intent(this, BluetoothActivity.class));
        } else {
          openBluetoothSettings();
        }
        break;
      default:
        break;
    }
  }

  private void startBluetoothConnect() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Without an adapter the switch is reset; its unchecked listener then finds no adapter and
    // only logs.
    if (bluetoothAdapter == null) {
      // 不支持蓝牙
      Toast.makeText(this, getResources().getString(R.string.device_not_support_bluetooth), Toast.LENGTH_SHORT).show();
      bluetoothSwitch.setChecked(false);
      return ;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      // The 2002 result then picks between BluetoothActivity and the system Bluetooth settings.
      ActivityCompat.requestPermissions(this, new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION,
      }, 2002);
    } else {
      Intent intent = new Intent(this, BluetoothActivity.class);
      // Request 1002 lets onActivityResult uncheck the switch when nothing ended up connected.
      startActivityForResult(intent, 1002);
    }
  }
}
