package com.elnerio.tiksaver;

import androidx.core.content.FileProvider;

//Just need to use the FileProvider
public class MyFileProvider extends FileProvider {
}
