/*
 * Animation curve that climbs from 0 toward 1 along a decaying cosine, overshooting and settling
 * like a bounce.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.common;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    private double mAmplitude;
    private double mFrequency;

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Computes 1 - e^(-t/amplitude)·cos(frequency·t), which is 0 at t=0; with amplitude 0.2
        // and frequency 20, t=1 gives about 0.997.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
