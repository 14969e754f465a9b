/*
 * Sensor listener that feeds magnitudes into a list supplied by its creator. The list is shared,
 * so each append locks on the list itself, and readers need the same monitor.
 */
package app.install;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

/**
 * 把每个传感器事件的向量模长追加到共享列表；单个样本出错时直接丢弃。
 */
public final class SensorValueCollector implements SensorEventListener {
    public final ArrayList values;

    public SensorValueCollector(ArrayList values) {
        this.values = values;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            Number v = DeviceSignals.vectorMagnitude(event.values);
            // A null magnitude adds nothing to the list.
            if (v != null) {
                ArrayList values = this.values;
                double value = v.doubleValue();
                // The magnitude is computed outside the lock to keep the critical section to the
                // single add.
                synchronized (values) {
                    values.add(Double.valueOf(value));
                }
            }
        } catch (Throwable ignored) {
            // 丢弃此样本
        }
    }
}
