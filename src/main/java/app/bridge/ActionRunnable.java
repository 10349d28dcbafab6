/*
 * Runs one plugin request, picked by kind, against a shared StarFinderSensors instance: 0 asks for
 * a current position, 1 reports capabilities, 2 stops sensors and passes LOCATION_UNAVAILABLE to
 * both location requests, 3 starts an orientation session, 4 checks location availability, and any
 * other value handles the end of a permission request. The branches read and write the owner's
 * pendingCallback, pendingLocationCallback, permissionCallback, running, destroyed, sensorManager
 * and orientationListener fields. Calls stored by branches 0 and 4 are later matched by identity
 * in the default branch, which decides which of them to continue.
 */
package app.bridge;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import org.json.JSONObject;
import app.plugin.task.PluginCall;
import app.plugin.task.JsResult;

/**
 * All three fields are final and set in the constructor, and kind alone decides which branch run
 * takes.
 */
public final class ActionRunnable implements Runnable {
   public final int kind;
   public final StarFinderSensors owner;
   public final PluginCall call;

   public ActionRunnable(StarFinderSensors owner, PluginCall call, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.call = call;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      StarFinderSensors sensors = this.owner;
      PluginCall call = this.call;
      switch(kind) {
      case 0:
         // Current position request: replaces any pending one.
         sensors.finishPending("LOCATION_UNAVAILABLE", null);
         // This check runs only after the earlier request has been handed to finishPending, so
         // that step happens even when this request fails at once.
         if(sensors.destroyed || !sensors.running || sensors.locationManager == null) {
            call.g("LOCATION_UNAVAILABLE", "LOCATION_UNAVAILABLE", null);
            return;
         }

         // The call is stored before the permission check so the default branch can recognise it
         // when the permission result comes back; it is also put in a.w under call.c.
         sensors.pendingCallback = call;
         sensors.a.w.put(call.c, call);
         if(sensors.hasLocationPermission()) {
            sensors.requestLocationFix(call);
            return;
         } else {
            sensors.requestLocationAccess(call);
            return;
         }
      case 1: {
         // Reports which capabilities the device offers.
         JsResult status = new JsResult();
         SensorManager sensorManager = sensors.sensorManager;
         Sensor rotationSensor;
         if(sensorManager == null) {
            rotationSensor = null;
         } else {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if(rotationSensor == null) {
               rotationSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
         }

         boolean orientationAvailable;
         if(rotationSensor == null) {
            Sensor motionSensor = null;
            SensorManager motionManager = sensors.sensorManager;
            if(motionManager != null) {
               motionSensor = motionManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
               if(motionSensor == null) {
                  motionSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
               }
            }

            orientationAvailable = motionSensor != null;
         } else {
            orientationAvailable = true;
         }

         status.g("orientation", orientationAvailable);
         status.g("location", !sensors.getEnabledProviders().isEmpty());
         status.f("platform", "android");
         call.i(status);
         return;
      }
      case 2:
         // Sensors are stopped before either location request is handed LOCATION_UNAVAILABLE, and
         // the call then receives an empty JsResult.
         sensors.stopSensors();
         sensors.resolveRequest("LOCATION_UNAVAILABLE");
         sensors.finishPending("LOCATION_UNAVAILABLE", null);
         call.i(new JsResult());
         return;
      case 3: {
         // Starts an orientation session for the given observer.
         Handler handler = sensors.handler;
         String sessionId = call.f("sessionId", null);
         // A session id must be 1 to 128 characters with no ISO control characters: "s1" passes,
         // while "", a 129-character id or "s\t1" is rejected; the loop stops at the first control
         // character.
         boolean validSession = sessionId != null && !sessionId.isEmpty() && sessionId.length() <= 128;
         for(int index = 0; validSession && index < sessionId.length(); index++) {
            if(Character.isISOControl(sessionId.charAt(index))) {
               validSession = false;
            }
         }

         if(!validSession) {
            call.g("INVALID_SESSION", "INVALID_SESSION", null);
            return;
         }

         JSONObject observer = call.e("observer", null);
         // With no observer, latitude and longitude become NaN and elevation 0;
         // AppHelpers.isValidLocation alone decides whether that passes.
         double latitude = observer != null ? observer.optDouble("latitude", Double.NaN) : Double.NaN;
         double longitude = observer != null ? observer.optDouble("longitude", Double.NaN) : Double.NaN;
         double elevation = observer != null ? observer.optDouble("elevation", 0.0) : 0.0;
         if(!AppHelpers.isValidLocation(latitude, longitude, elevation)) {
            call.g("INVALID_OBSERVER", "INVALID_OBSERVER", null);
            return;
         }

         // Arguments are validated before this check, so a malformed request reports
         // INVALID_SESSION or INVALID_OBSERVER even when sensors are stopped.
         if(!sensors.running || sensors.destroyed) {
            call.g("SENSOR_UNAVAILABLE", "SENSOR_UNAVAILABLE", null);
            return;
         }

         // The session needs a rotation vector or a motion sensor; if both lookups find nothing it
         // fails here, before stopSensors is reached.
         SensorManager sensorManager = sensors.sensorManager;
         Sensor availableRotation;
         if(sensorManager == null) {
            availableRotation = null;
         } else {
            availableRotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if(availableRotation == null) {
               availableRotation = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
         }

         if(availableRotation == null) {
            SensorManager motionManager = sensors.sensorManager;
            Sensor availableMotion;
            if(motionManager == null) {
               availableMotion = null;
            } else {
               availableMotion = motionManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
               if(availableMotion == null) {
                  availableMotion = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
               }
            }

            if(availableMotion == null) {
               call.g("SENSOR_UNAVAILABLE", "SENSOR_UNAVAILABLE", null);
               return;
            }
         }

         // stopSensors is called before the new tracker is built, so it runs even when the
         // registrations below then fail.
         sensors.stopSensors();
         // The rate is clamped to 1 to 20 Hz, so 50 becomes 20 and 0.25 becomes 1; NaN or infinity
         // fails isFinite and keeps the default 10.
         double rateHz = 10.0;
         double requestedRate = call.d("rateHz", 10.0);
         if(Double.isFinite(requestedRate)) {
            rateHz = Math.max(1.0, Math.min(20.0, requestedRate));
         }

         OrientationTracker session = new OrientationTracker(sensors, sessionId, latitude, longitude, elevation, rateHz);
         sensors.orientationListener = session;
         try {
            SensorManager rotationManager = sensors.sensorManager;
            Sensor rotationSensor;
            if(rotationManager == null) {
               rotationSensor = null;
            } else {
               rotationSensor = rotationManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
               if(rotationSensor == null) {
                  rotationSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
               }
            }

            SensorManager motionManager = sensors.sensorManager;
            Sensor motionSensor;
            if(motionManager == null) {
               motionSensor = null;
            } else {
               motionSensor = motionManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
               if(motionSensor == null) {
                  motionSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
               }
            }

            // The rotation sampling period is 1,000,000 / rateHz microseconds, so 10 Hz gives
            // 100000 and 20 Hz gives 50000; a false from registerListener leaves useRotationVector
            // false. Events arrive on the owner's handler.
            session.useRotationVector = rotationSensor != null
                  && sensors.sensorManager.registerListener(session, rotationSensor, (int)(1E06 / rateHz), handler);
            // Motion sensors use a fixed 50000 microsecond period, about 20 Hz, whatever rateHz
            // is.
            session.accelReady = motionSensor != null
                  && sensors.sensorManager.registerListener(session, motionSensor, 50000, handler);
            // Fall back to the plain accelerometer if the gravity sensor could not be registered.
            if(!session.accelReady && motionSensor != null && motionSensor.getType() != Sensor.TYPE_ACCELEROMETER) {
               motionSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
               session.accelReady = motionSensor != null
                     && sensors.sensorManager.registerListener(session, motionSensor, 50000, handler);
            }

            // The type is -1 when no motion listener exists; when accelReady is true,
            // motionSensor is never null.
            session.sensorType = session.accelReady ? motionSensor.getType() : -1;
            // Without a rotation vector the heading comes from the magnetometer.
            if(!session.useRotationVector && session.accelReady) {
               Sensor magneticSensor = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
               // active records whether the magnetometer registered; its failure does not stop the
               // session, because only the check below ends it.
               session.active = magneticSensor != null
                     && sensors.sensorManager.registerListener(session, magneticSensor, 50000, handler);
            }

            // Start fails only when neither the rotation vector nor a motion sensor registered,
            // and stopSensors runs before SENSOR_UNAVAILABLE is sent, as in the catch below.
            if(!session.useRotationVector && !session.accelReady) {
               sensors.stopSensors();
               call.g("SENSOR_UNAVAILABLE", "SENSOR_UNAVAILABLE", null);
               return;
            }

            JsResult result = new JsResult();
            result.g("started", true);
            result.f("sessionId", sessionId);
            call.i(result);
            return;
         } catch(RuntimeException e) {
            sensors.stopSensors();
            call.g("SENSOR_UNAVAILABLE", "SENSOR_UNAVAILABLE", null);
            return;
         }
      }
      case 4:
         // Location availability request: replaces any pending one.
         sensors.resolveRequest("LOCATION_UNAVAILABLE");
         if(sensors.destroyed || !sensors.running || sensors.locationManager == null) {
            call.g("LOCATION_UNAVAILABLE", "LOCATION_UNAVAILABLE", null);
            return;
         }

         sensors.pendingLocationCallback = call;
         sensors.a.w.put(call.c, call);
         // Unlike branch 0, a granted permission here leads straight to resolveRequest(null), and
         // no location fix is requested.
         if(sensors.hasLocationPermission()) {
            sensors.resolveRequest(null);
            return;
         } else {
            sensors.requestLocationAccess(call);
            return;
         }
      default:
         // Permission request finished.
         PluginCall permissionCall = sensors.permissionCallback;
         sensors.permissionCallback = null;
         sensors.permissionRequested = false;
         // Only the call that started the permission request goes on, compared by identity rather
         // than equals.
         if(call == null || call != permissionCall) {
            return;
         }

         // pendingLocationCallback is checked before pendingCallback, and the permission outcome
         // is not rechecked: resolveRequest(null) runs whenever the owner is running and not
         // destroyed.
         if(call == sensors.pendingLocationCallback) {
            if(!sensors.running || sensors.destroyed) {
               sensors.resolveRequest("LOCATION_UNAVAILABLE");
               return;
            }

            sensors.resolveRequest(null);
            return;
         }

         if(call != sensors.pendingCallback) {
            return;
         }

         // A position request rechecks permission: denial ends it with LOCATION_PERMISSION_DENIED,
         // and a grant on a stopped or destroyed owner ends it with LOCATION_UNAVAILABLE.
         if(!sensors.hasLocationPermission()) {
            sensors.finishPending("LOCATION_PERMISSION_DENIED", null);
            return;
         }

         if(sensors.running && !sensors.destroyed) {
            sensors.requestLocationFix(call);
            return;
         }

         sensors.finishPending("LOCATION_UNAVAILABLE", null);
         return;
      }
   }
}
