/*
 * Flutter host activity; all behavior comes from the inherited FlutterActivity.
 */
package com.brisalin.defnce

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
