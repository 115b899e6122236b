/*
 * Declares an empty class with no fields or methods.
 */
package com.pelnodor.fragment;

public class RestorationUserView {
}
