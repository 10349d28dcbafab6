/*
 * Turns sensor events into throttled orientation reports for one StarFinderSensors session. A
 * rotation-vector sensor supplies the rotation matrix directly. Otherwise smoothed accelerometer
 * or gravity samples are combined with magnetometer samples. In both paths updateOrientation
 * remaps the matrix to the display rotation and derives forward and up axes, corrected by
 * declination for the given location when it is known. Tilt comes from the gravity samples when
 * accelReady is set, and from the remapped matrix otherwise. Each event first checks that this
 * tracker is still the owner's listener and the owner is running. Payloads reach owner.l at most
 * once per minIntervalNanos of sensor time.
 */
package app.bridge;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

import app.plugin.task.JsResult;

import org.json.JSONObject;

public final class OrientationTracker implements SensorEventListener {
  public final StarFinderSensors owner;
  public final String sessionId;
  public final double latitude;
  public final double longitude;
  public final double altitude;
  public final long minIntervalNanos;
  public final long startNanos;
  public final float[] rotationMatrix = new float[9];
  public final float[] remappedMatrix = new float[9];
  public final float[] smoothedAccel = new float[3];
  public final float[] magnetic = new float[3];
  public boolean useRotationVector = false;
  public boolean active = false;
  public boolean accelReady = false;
  public boolean accelValid = false;
  public boolean magnetReady = false;
  public int sensorType = -1;
  public int stableCount = 0;
  public int accuracy = 0;
  public double declination = 0;
  public boolean declinationValid = false;
  public long declinationTimestamp;
  public long accelTimestamp;
  public long magnetTimestamp;
  public double[][] axes;
  public long axesTimestamp;
  public double[] tilt;
  public long tiltTimestamp;
  public Double headingDegrees;
  public long lastReportTimestamp;

  public OrientationTracker(StarFinderSensors owner, String sessionId, double latitude, double longitude, double altitude, double maximumRateHz) {
    this.owner = owner;
    this.sessionId = sessionId;
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    // Minimum gap between reports; e.g. 20 Hz gives 1e9 / 20 = 50,000,000 ns.
    minIntervalNanos = (long) (1000000000d / maximumRateHz);
    // Boot-clock start, used with the current boot time to bound sample timestamps and convert
    // them to epoch time.
    startNanos = SystemClock.elapsedRealtimeNanos();
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    // A replaced tracker, or one whose owner stopped or was destroyed, ignores events still queued
    // for it.
    if (owner.orientationListener != this || !owner.running || owner.destroyed || event.values.length < 3) return;
    var now = System.currentTimeMillis();
    // Wall clock and boot clock are read once, so every computeEpochOffset call in this event uses
    // the same pair.
    var previousBoottime = SystemClock.elapsedRealtimeNanos();
    // Samples whose boot-clock time falls outside what AppHelpers accepts, relative to this
    // tracker's start and the current boot time, are dropped before any state changes.
    if (!AppHelpers.isValidSampleRange(event.timestamp, startNanos, previousBoottime)) return;
    var type = event.sensor.getType();
    // Samples from the sensor type stored in sensorType feed tilt and, without rotation vector,
    // the rotation matrix; samples not newer than the last accepted one are dropped.
    if (accelReady && type == sensorType) {
      if (event.timestamp <= accelTimestamp) return;
      // A reading whose magnitude is not near gravity resets stability and clears tilt, so an
      // outdated tilt is not reported.
      if (!AppHelpers.isNearGravity(event.values[0], event.values[1], event.values[2])) {
        accelValid = false;
        stableCount = 0;
        tilt = null;
        tiltTimestamp = 0;
        return;
      }
      // E.g. a previous value of 9.0 and a new one of 10.0 give 9.0 * 0.8 + 10.0 * 0.2 = 9.2.
      // Gravity-sensor samples, and the first raw sample after an invalid one, are taken
      // unfiltered.
      var samples = smoothedAccel;
      // Low-pass filter for raw accelerometer samples once a valid sample exists
      for (var i = 0; i < 3; i++) samples[i] = type == Sensor.TYPE_ACCELEROMETER && accelValid ? samples[i] * 0.8f + event.values[i] * 0.2f : event.values[i];
      if (!AppHelpers.isNearGravity(samples[0], samples[1], samples[2])) {
        accelValid = false;
        stableCount = 0;
        tilt = null;
        tiltTimestamp = 0;
        return;
      }
      accelValid = true;
      accelTimestamp = event.timestamp;
      stableCount++;
      // Raw accelerometer tilt waits for three consecutive valid samples; other sensor types yield
      // tilt from the first valid sample.
      if (type != Sensor.TYPE_ACCELEROMETER || stableCount >= 3)
        try {
          tilt = AppHelpers.getDeviceOrientationAngles(samples[0], samples[1], samples[2], owner.a.b.getWindowManager().getDefaultDisplay().getRotation());
          tiltTimestamp = event.timestamp;
        } catch (IllegalArgumentException exception) {
          tilt = null;
          tiltTimestamp = 0;
        }
      // Without rotation vector, a new gravity sample also recomputes orientation once a magnetic
      // sample exists, timed at the older of the two samples.
      if (!useRotationVector && active && magnetReady)
        try {
          // Either input failing the range check aborts this update through the catch and keeps
          // the previous axes.
          if (!AppHelpers.isValidSampleRange(accelTimestamp, startNanos, previousBoottime) || !AppHelpers.isValidSampleRange(magnetTimestamp, startNanos, previousBoottime)) throw new IllegalArgumentException("Stale orientation input");
          var baseTime = Math.min(accelTimestamp, magnetTimestamp);
          if (SensorManager.getRotationMatrix(rotationMatrix, null, samples, magnetic)) updateOrientation(baseTime, previousBoottime, now);
        } catch (IllegalArgumentException ignored) {}
    } else if (useRotationVector && (type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)) {
      SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
      accuracy = event.accuracy;
      headingDegrees = null;
      // values[4], when present and non-negative, is the rotation vector's heading accuracy in
      // radians, converted here to degrees; otherwise headingDegrees stays null.
      if (event.values.length >= 5 && Float.isFinite(event.values[4]) && event.values[4] >= 0) headingDegrees = Math.toDegrees(event.values[4]);
      updateOrientation(event.timestamp, previousBoottime, now);
    } else if (!useRotationVector && active && type == Sensor.TYPE_MAGNETIC_FIELD) {
      // Non-finite or out-of-order magnetic readings are discarded before they overwrite the
      // stored vector.
      if (event.timestamp <= magnetTimestamp || !Float.isFinite(event.values[0]) || !Float.isFinite(event.values[1]) || !Float.isFinite(event.values[2])) return;
      System.arraycopy(event.values, 0, magnetic, 0, 3);
      magnetReady = true;
      magnetTimestamp = event.timestamp;
      accuracy = event.accuracy;
      if (accelValid)
        try {
          if (!AppHelpers.isValidSampleRange(accelTimestamp, startNanos, previousBoottime) || !AppHelpers.isValidSampleRange(magnetTimestamp, startNanos, previousBoottime)) throw new IllegalArgumentException("Stale orientation input");
          var baseTime = Math.min(accelTimestamp, magnetTimestamp);
          if (SensorManager.getRotationMatrix(rotationMatrix, null, smoothedAccel, magnetic)) updateOrientation(baseTime, previousBoottime, now);
        } catch (IllegalArgumentException ignored) {}
    } else return;
    // Axes and tilt are reported only while their timestamps still pass the range check; the newer
    // of the two drives throttling.
    var hasAxes = axes != null && AppHelpers.isValidSampleRange(axesTimestamp, startNanos, previousBoottime);
    var hasTilt = tilt != null && AppHelpers.isValidSampleRange(tiltTimestamp, startNanos, previousBoottime);
    var timestamp = Math.max(hasAxes ? axesTimestamp : 0, hasTilt ? tiltTimestamp : 0);
    // E.g. with minIntervalNanos 50,000,000 and the last report at 1,000,000,000, a sample at
    // 1,030,000,000 is skipped and one at 1,050,000,000 is sent.
    if (timestamp == 0 || (lastReportTimestamp != 0 && timestamp - lastReportTimestamp < minIntervalNanos)) return;
    try {
      var payload = new JsResult();
      payload.f("sessionId", sessionId);
      payload.d("timestamp", AppHelpers.computeEpochOffset(hasAxes ? axesTimestamp : tiltTimestamp, startNanos, previousBoottime, now));
      // true-north only when declination was computed; a payload with tilt but no axes is marked
      // relative.
      payload.f("reference", hasAxes ? (declinationValid ? "true-north" : "magnetic-north") : "relative");
      // ready needs at least medium accuracy and, when a heading accuracy exists, at most 25
      // degrees; e.g. high accuracy with 30 degrees reports unreliable.
      payload.f("status", hasAxes ? (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && (headingDegrees == null || headingDegrees <= 25) ? "ready" : "unreliable") : "unavailable");
      if (hasAxes) {
        payload.e("forward", StarFinderSensors.toEnuMap(owner, axes[0]));
        payload.e("up", StarFinderSensors.toEnuMap(owner, axes[1]));
        if (headingDegrees != null) payload.e("headingAccuracy", headingDegrees);
      }
      if (hasTilt) {
        var tiltPayload = new JsResult();
        tiltPayload.b("altitude", tilt[0]);
        // Non-finite roll is sent as JSON null.
        tiltPayload.e("roll", Double.isFinite(tilt[1]) ? tilt[1] : JSONObject.NULL);
        tiltPayload.d("timestamp", AppHelpers.computeEpochOffset(tiltTimestamp, startNanos, previousBoottime, now));
        payload.e("tilt", tiltPayload);
      }
      // The listener check is repeated so a tracker replaced or stopped while the payload was
      // built sends nothing.
      if (owner.orientationListener != this || !owner.running || owner.destroyed) return;
      // lastReportTimestamp advances only when a payload is actually sent.
      lastReportTimestamp = timestamp;
      owner.l("orientation", payload, false);
    } catch (IllegalArgumentException ignored) {}
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Accuracy is taken from the magnetometer, or in rotation-vector mode from any sensor other
    // than sensorType.
    if (owner.orientationListener == this && (useRotationVector && sensor.getType() != sensorType || sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) this.accuracy = accuracy;
  }

  /**
   * Expects rotationMatrix to be filled already. If the timestamp cannot be converted to epoch
   * time, nothing changes.
   */
  public final void updateOrientation(long timestamp, long boottime, long now) {
    long epochNow;
    try {
      epochNow = AppHelpers.computeEpochOffset(timestamp, startNanos, boottime, now);
    } catch (IllegalArgumentException exception) {
      return;
    }
    // Declination is recomputed at most once per 60,000 ms of sample time; e.g. after a
    // computation at epoch T, updates until T + 59,999 reuse it.
    if (declinationTimestamp == 0 || epochNow - declinationTimestamp >= 60000) {
      declinationTimestamp = epochNow;
      try {
        // A failure here marks declination invalid, so the axes use a zero offset and the report
        // says magnetic-north.
        declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, epochNow).getDeclination();
        declinationValid = Double.isFinite(declination);
      } catch (RuntimeException ignored) {
        declinationValid = false;
      }
    }
    var rotation = owner.a.b.getWindowManager().getDefaultDisplay().getRotation();
    // Remap device axes to match the current display rotation
    int[] axes;
    switch (rotation) {
      case Surface.ROTATION_0 -> axes = new int[]{SensorManager.AXIS_X, SensorManager.AXIS_Y};
      case Surface.ROTATION_90 -> axes = new int[]{SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X};
      case Surface.ROTATION_180 -> axes = new int[]{SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y};
      case Surface.ROTATION_270 -> axes = new int[]{SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X};
      default -> throw new IllegalArgumentException("Invalid display rotation");
    }
    // When remapCoordinateSystem returns false, the previous axes and tilt stay in place.
    if (SensorManager.remapCoordinateSystem(rotationMatrix, axes[0], axes[1], remappedMatrix)) try {
      this.axes = AppHelpers.getOrientationMatrices(remappedMatrix, declinationValid ? declination : 0);
      axesTimestamp = timestamp;
      // Without a gravity stream, tilt comes from the third row of the remapped matrix, which is
      // the vertical axis in device coordinates; it is passed as unrotated because the remap
      // already applied the display rotation.
      if (!accelReady) {
        tilt = AppHelpers.getDeviceOrientationAngles(remappedMatrix[6], remappedMatrix[7], remappedMatrix[8], Surface.ROTATION_0);
        tiltTimestamp = timestamp;
      }
    } catch (IllegalArgumentException ignored) {}
  }
}
