/*
 * Declares the Application subclass, which adds no behaviour of its own.
 */
package se.calbevan.buoy

import android.app.Application

class CalbevanApp : Application()
