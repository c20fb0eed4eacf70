/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.tasks;

public interface OnFailureListener
{
	void onFailure(Exception e);
}
