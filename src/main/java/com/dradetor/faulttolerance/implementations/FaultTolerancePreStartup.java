/*
 * The pre-startup: finds the global @FaultToleranceOptions by scanning the classpath with
 * ClassGraph for a class, or a package (package-info.java), that carries it. The scan runs once,
 * when the class is first used, which FaultToleranceModule.configure does before binding.
 */
package com.dradetor.faulttolerance.implementations;

import com.dradetor.faulttolerance.FaultToleranceOptions;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.PackageInfo;
import io.github.classgraph.ScanResult;

public final class FaultTolerancePreStartup
{
	// Set by the class initializer, so every interceptor reads the result of one scan.
	private static final FaultToleranceOptions OPTIONS = scan();

	/**
	 * Returns the options placed on the classpath, or null when none is placed.
	 */
	public static FaultToleranceOptions getOptions()
	{
		return OPTIONS;
	}

	private static FaultToleranceOptions scan()
	{
		try (ScanResult result = new ClassGraph().enableClassInfo().ignoreClassVisibility()
				.enableAnnotationInfo().scan())
		{
			for (ClassInfo type : result.getClassesWithAnnotation(FaultToleranceOptions.class))
			{
				return type.loadClass().getAnnotation(FaultToleranceOptions.class);
			}
			for (PackageInfo pkg : result.getPackageInfo())
			{
				AnnotationInfo info = pkg.getAnnotationInfo(FaultToleranceOptions.class);
				if (info != null)
				{
					return (FaultToleranceOptions) info.loadClassAndInstantiate();
				}
			}
			return null;
		}
	}
}
