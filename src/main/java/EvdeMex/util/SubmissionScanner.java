/*
 * Walks a directory tree, tries each .txt file as a version 1.2 and then a 1.3 report, and passes
 * each parsed report to the listener. Delivery happens on the scanning thread, or on the JavaFX
 * application thread when onFxThread is set. scanAsync scans on a new thread and then signals
 * completion the same way; Platform.runLater runs tasks in posting order, so completion follows
 * every posted report.
 */
package EvdeMex.util;

import EvdeMex.report.ValidationReport;
import EvdeMex.report.ValidationReportV12;
import EvdeMex.report.ValidationReportV13;

import java.io.File;
import java.net.URI;

import javafx.application.Platform;

public class SubmissionScanner
{
	public interface ReportListener
	{
		void onReport(ValidationReport report);
	}
	
	public interface CompletionCallback
	{
		void onComplete();
	}
	
	private final ReportListener listener;
	final boolean onFxThread;
	
	public SubmissionScanner(ReportListener listener, boolean onFxThread)
	{
		this.listener = listener;
		this.onFxThread = onFxThread;
	}
	
	public void scanAsync(final String basePath, final CompletionCallback callback)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				scan(basePath);
				// Completion is delivered on the same thread choice as the reports.
				if (!onFxThread) callback.onComplete();
				else Platform.runLater(new Runnable() { public void run() { callback.onComplete(); } });
			}
		}.start();
	}
	
	public void scan(String basePath)
	{
		File file = new File(basePath);
		scanFile(file, file);
	}
	
	private void scanFile(final File base, File file)
	{
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (File child : files)
				scanFile(base, child);
			
			return;
		}
		
		URI baseUri = base.toURI();
		URI relative = baseUri.relativize(file.toURI());
		String path = relative.getPath();
		
		// The suffix test is case-sensitive and uses the path relative to the base.
		if (!path.endsWith(".txt"))
			return;
		
		final ValidationReport report = parseReport(file.toPath().normalize().toString());
		if (report == null)
			return;
		
		if (!onFxThread)
			listener.onReport(report);
		else
		{
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onReport(report);
				}
			});
		}
	}
	
	/**
	 * Each attempt reopens the file, and version 1.2 rejects other versions with
	 * IllegalArgumentException. Every exception is swallowed, so null simply means the file is not
	 * a readable report of either version.
	 */
	private static ValidationReport parseReport(String path)
	{
		try
		{
			return new ValidationReportV12(path);
		}
		catch (Exception e)
		{
			/* Ignore */
		}
		
		try
		{
			return new ValidationReportV13(path);
		}
		catch (Exception e)
		{
			/* Ignore */
		}
		
		return null;
	}
}
