package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;

public interface IDecompiler {

    boolean isAvailable();

    boolean canDecompile( Class clazz );

    DecompilationResult decompile( Class clazz ) throws DecompilationException;

    DecompilationResult decompileMethodToLines( Class clazz, String methodName ) throws DecompilationException;

    DecompilationResult decompileWindow( Class clazz, int lineNumber, int windowSize ) throws DecompilationException;
}
