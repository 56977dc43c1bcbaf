package org.cocos2dx.cpp;

import androidx.core.content.FileProvider;

/** Serves the downloaded apk that AppJNIHelper.installApk hands the installer. */
public class ApkFileProvider extends FileProvider {
}
