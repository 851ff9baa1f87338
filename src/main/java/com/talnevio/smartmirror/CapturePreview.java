/*
 * An empty public class that declares no fields or methods.
 */
package com.talnevio.smartmirror;

public class CapturePreview {
}
