package com.chinamobile.g3wlan.export;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>Title: ServiceInstaller</p>
 * <p>Description: 进行服务认证模块的安装。</p>
 */
public class ServiceInstaller
{
	/**
	 * 日志标识。
	 */
	private static final String TAG = "ServiceInstaller";
	/**
	 * Preference文件名。
	 */
	private static final String PREFERENCE_NAME = "g3wlan_installer";
	/**
	 * init_checked标识。
	 */
	private static final String PREF_INIT_CHECKED = "init_checked";
	/**
	 * 服务模块已安装标识。
	 */
	private static final int NEWER_VERSION_INSTALLED = 0;
	/**
	 * 服务模块未安装。
	 */
	private static final int UNINSTALLED = 1;
	/**
	 * 服务模块版本过低，需要强制更新。
	 */
	private static final int INSTALL_MANDATORY = 2;
	/**
	 * 服务模块版本未更新，可以选择更新。
	 */
	private static final int INSTALL_OPTIONAL = 3;

	/**
	 * ServiceCore对象。
	 */
	private ServiceCore mServiceCore = null;
	/**
	 * 服务模块安装状态。
	 */
	private int mInstallStatus = InstallStatus.NOT_INSTALLED;
	/**
	 * 强制安装标志。
	 */
	private boolean mMandatoryTag = true;
	/**
	 * 服务模块版本号。
	 */
	private float mVersionTag = 0;

	/**
	 * 构造方法。
	 * @param serviceCore ServiceCore对象。
	 */
	public ServiceInstaller(ServiceCore serviceCore)
	{
		mServiceCore = serviceCore;
	}

	/**
	 * doInstall方法。
	 */
	public void doInstall(final Context context)
	{
		// init_checked holding "1" is trusted only while the installed service still meets the
		// config's service_version; a removed or outdated service is checked again.
		if (getServiceIsChecked(context) && checkVersionStatus(context) == NEWER_VERSION_INSTALLED)
		{
			Log.v(TAG, "!!!!!!Service is checked!!!!!!");// 日志
			markServiceInstalled();// 标记服务模块已安装
			mServiceCore.setServiceInstalled(true);
		}
		else
		{
			int versionStatus = checkVersionStatus(context);
			switch (versionStatus)
			{
				case NEWER_VERSION_INSTALLED:// 服务模块已安装
					setServiceIsChecked(context);// init_checked写入1
					markServiceInstalled();// 标记服务模块已安装
					mServiceCore.setServiceInstalled(true);
					break;
				case UNINSTALLED:// 服务模块未安装
					// The dialogs are asynchronous. doInstall returns before the user answers, and
					// setServiceInstalled is called later from the click handlers.
					new AlertDialog.Builder(context)
							.setTitle("\u63d0\u793a")
							.setMessage("\u60a8\u672a\u5b89\u88c5\u8ba4\u8bc1\u6a21\u5757\uff0c\u65e0\u6cd5\u767b\u5f55\uff0c\u662f\u5426\u5b89\u88c5\u8ba4\u8bc1\u6a21\u5757\uff1f")
							.setPositiveButton("\u662f", new DialogInterface.OnClickListener()
							{// 点击是按钮后安装服务
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Context ctxBak = mServiceCore.getContext();
									if (installService(ctxBak))
									{
										setServiceIsChecked(ctxBak);// init_checked写入1
										markServiceInstalled();// 标记服务模块已安装
										mServiceCore.setServiceInstalled(true);
									}
									else
									{
										mInstallStatus = InstallStatus.INSTALL_FAIL;// 强制安装标记
										Toast.makeText(ctxBak, "\u8ba4\u8bc1\u6a21\u5757\u5b89\u88c5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u767b\u5f55\uff01", Toast.LENGTH_LONG).show();
										mServiceCore.setServiceInstalled(false);
									}
								}
							}).setNegativeButton("\u5426", new DialogInterface.OnClickListener()
							{// 点击否按钮后
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									mInstallStatus = InstallStatus.INSTALL_ABANDON;// 可选安装标记
									mServiceCore.setServiceInstalled(false);
								}
							}).show();
					break;
				case INSTALL_MANDATORY:// 服务模块版本过低强制更新
					new AlertDialog.Builder(context)
							.setTitle("\u63d0\u793a")
							.setMessage("\u60a8\u4f7f\u7528\u7684\u8ba4\u8bc1\u6a21\u5757\u7248\u672c\u592a\u4f4e\uff0c\u65e0\u6cd5\u767b\u5f55\uff0c\u662f\u5426\u66f4\u65b0\u8ba4\u8bc1\u6a21\u5757\uff1f")
							.setPositiveButton("\u662f", new DialogInterface.OnClickListener()
							{// 点击是按钮后安装服务
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Context ctxBak = mServiceCore.getContext();
									int serviceStatus = mServiceCore.getCaller().getStatus(ctxBak);
									// A service still logging in is cancelled before a mandatory
									// update. The optional path below refuses to install in that
									// state instead.
									if (serviceStatus == G3WlanStatus.LOGGING_IN)// 认证中则先取消登录
									{
										mServiceCore.getCaller().cancelLogin();
									}
									if (installService(ctxBak))
									{
										setServiceIsChecked(ctxBak);// init_checked写入1
										markServiceInstalled();// 标记服务模块已安装
										mServiceCore.setServiceInstalled(true);
									}
									else
									{
										mInstallStatus = InstallStatus.INSTALL_FAIL;// 强制安装标记
										Toast.makeText(ctxBak, "\u8ba4\u8bc1\u6a21\u5757\u5b89\u88c5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u767b\u5f55\uff01", Toast.LENGTH_LONG).show();
										mServiceCore.setServiceInstalled(false);
									}
								}
							}).setNegativeButton("\u5426", new DialogInterface.OnClickListener()
							{// 点击否按钮后
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									mInstallStatus = InstallStatus.INSTALL_ABANDON;// 可选标记
									mServiceCore.setServiceInstalled(false);
								}
							}).show();
					break;
				case INSTALL_OPTIONAL:// 服务模块版本未更新选择更新
					new AlertDialog.Builder(context).setTitle("\u63d0\u793a").setMessage("\u60a8\u4f7f\u7528\u7684\u8ba4\u8bc1\u6a21\u5757\u5b58\u5728\u65b0\u7248\u672c\uff0c\u662f\u5426\u66f4\u65b0\u8ba4\u8bc1\u6a21\u5757\uff1f")
							.setPositiveButton("\u662f", new DialogInterface.OnClickListener()
							{// 点击是按钮后安装服务
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Context ctxBak = mServiceCore.getContext();
									ServiceCaller caller = mServiceCore.getCaller();
									Log.d(TAG, "ServiceCaller " + caller);
									int serviceStatus = caller.getStatus(ctxBak);
									// The install is skipped while the service is logging in, and
									// mInstallStatus is set to INSTALL_CONFLICT so callers can tell
									// this apart from a failed install.
									if (serviceStatus != G3WlanStatus.LOGGING_IN)
									{
										if (installService(ctxBak))
										{
											setServiceIsChecked(ctxBak);// init_checked写入1
											markServiceInstalled();// 标记服务模块已安装
											// Only the optional-update path sends PREPARE_LOGIN
											// after a successful install.
											mServiceCore.sendMessage(ServiceCore.EventHub.PREPARE_LOGIN);
											mServiceCore.setServiceInstalled(true);
										}
										else
										{
											mInstallStatus = InstallStatus.INSTALL_FAIL;// 强制安装标记
											Toast.makeText(ctxBak, "\u8ba4\u8bc1\u6a21\u5757\u5b89\u88c5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u767b\u5f55\uff01", Toast.LENGTH_LONG).show();
											mServiceCore.setServiceInstalled(false);
										}
									}
									else
									{
										mInstallStatus = InstallStatus.INSTALL_CONFLICT;// 服务模块正在登录标记
										Toast.makeText(ctxBak, "\u8ba4\u8bc1\u6a21\u5757\u6b63\u5728\u88ab\u5176\u4ed6\u4e1a\u52a1\u4f7f\u7528\uff0c\u5b89\u88c5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u767b\u5f55\uff01",
												Toast.LENGTH_LONG).show();
										mServiceCore.setServiceInstalled(false);
									}
								}
							}).setNegativeButton("\u5426", new DialogInterface.OnClickListener()
							{// 点击否按钮后
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Declining an optional update still counts as installed,
									// because the current build meets the mandatory level.
									// init_checked stays unset, so the prompt returns next time.
									markServiceInstalled();// 标记服务模块已安装
									mServiceCore.setServiceInstalled(true);
								}
							}).show();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * getInstallStatus方法。
	 * @return int 安装状态。
	 */
	public int getInstallStatus()
	{
		// Returns 0 before any outcome, 1 when marked installed, 2 after a failed install, 3 when
		// the user declined, and 4 when the service was busy logging in.
		return mInstallStatus;
	}

	/**
	 * installService方法。
	 * @param context Context对象。
	 * @return boolean 安装结果。
	 */
	private boolean installService(Context context)
	{

		// Blocks the calling thread for the whole pm run, then for up to about 61 s more in the
		// fallback wait.
		Process p = null;
		try
		{
			File apkFile = getServiceApkFile(context);
			String path = apkFile.getAbsolutePath();
			Log.d(TAG, "service apk path " + path);// 日志

			Log.v(TAG, "Unpacking");// 日志
			AssetManager am = context.getAssets();
			InputStream is = am.open("G3WlanService.apk", AssetManager.ACCESS_STREAMING);
			// Overwrites any copy left from an earlier attempt with the asset's current bytes.
			FileOutputStream fos = new FileOutputStream(path);
			byte[] b = new byte[1024];
			int r = 0;

			// read returns -1 at end of stream, so the loop stops there. A zero-length asset
			// writes an empty file.
			while ((r = is.read(b)) > 0)
			{
				fos.write(b, 0, r);
			}
			fos.close();
			is.close();
			// 安装程序需要读取该文件
			apkFile.setReadable(true, false);
			Log.v(TAG, "Unpacked");// 日志

			Log.d(TAG, "!!!!!!Start install service!!!!!!");// 日志
			// The -r flag lets pm replace an already installed package, so the same command covers
			// both first install and update.
			p = Runtime.getRuntime().exec("pm install -r " + path);
			p.waitFor();
			Log.d(TAG, "after pm install");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (p != null)
			{
				p.destroy();
			}
		}

		// The exit status of pm is never read. The package list is checked again instead, and the
		// system installer is opened only when the service is still missing or still below a
		// mandatory version.
		int verStat = checkVersionStatus(context);
		Log.d(TAG, "checkVersionStatus " + verStat);
		if (INSTALL_MANDATORY == verStat || UNINSTALLED == verStat)
		{
			Log.d(TAG, "silent install failed. try PackageInstaller");
			Uri uri = Uri.fromFile(getServiceApkFile(context));
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(installIntent);

			// give some time to warm up
			try
			{
				// Gives the installer activity time to reach the top of a task. Without this
				// pause, the first isPkgInstallerRunning check could see nothing and end the wait
				// at once.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			final long startWaitMillis = System.currentTimeMillis();
			final int WAIT_INSTALL_TIMEOUT = 60 * 1000;
			boolean installed = false;

			// Polls every 500 ms for at most 60 s. The loop stops early once the package appears at
			// a version that is no longer below a mandatory one, or once no task has the installer
			// on top, which is read as the user cancelling.
			while (System.currentTimeMillis() - startWaitMillis < WAIT_INSTALL_TIMEOUT)
			{
				// check if installed finished or not
				verStat = checkVersionStatus(context);
				if (UNINSTALLED != verStat && INSTALL_MANDATORY != verStat)
				{
					Log.d(TAG, "service installed");
					installed = true; // installed finished
					break;
				}
				// if install finished cancelled (without installed), the user
				// should be back to the app, which is this service running.
				if (!isPkgInstallerRunning())
				{
					Log.d(TAG, "service installation cancelled by user");
					installed = false;// installation aborted.
					break;
				}

				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if (!installed)
			{
				Log.d(TAG, "wait install timeout");
			}
		}

		// Success means the service is present and no longer below a mandatory version: a failed
		// or cancelled mandatory update that leaves the older build returns false.
		verStat = checkVersionStatus(context);
		if (UNINSTALLED != verStat && INSTALL_MANDATORY != verStat)// 安装完成，重新检查已安装的服务
		{
			Log.v(TAG, "!!!!!!Install service success!!!!!!");// 日志
			return true;
		}
		else
		{
			Log.v(TAG, "!!!!!!Install service fail!!!!!!");// 日志
			return false;
		}
	}

	private File getServiceApkFile(Context context)
	{
		return new File(context.getFilesDir(), "G3WlanService.apk");
	}

	private boolean isPkgInstallerRunning()
	{
		ActivityManager am = (ActivityManager) mServiceCore.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Counts the installer as running if it is the top activity of any task, not only the
		// foreground one.
		List<RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		Iterator<RunningTaskInfo> itr = tasks.iterator();
		final String pkgName = "com.android.packageinstaller";// TODO: get from
																// android sys
																// constants
		boolean retVal = false;
		while (itr.hasNext())
		{
			RunningTaskInfo taskInfo = itr.next();
			ComponentName topActivity = taskInfo.topActivity;
			String pkg = topActivity.getPackageName();
			if (pkgName.equals(pkg))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * readInstalledService方法。
	 * @param context Context对象。
	 * @return PackageInfo 服务所在的包信息。
	 */
	private PackageInfo readInstalledService(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// Returns the first package whose name matches exactly, or null when it is not installed.
		List<PackageInfo> apks = pm.getInstalledPackages(PackageManager.GET_SERVICES);
		for (int i = 0; i < apks.size(); i++)
		{
			PackageInfo pi = apks.get(i);
			String apkName = pi.packageName;
			String serviceName = "com.chinamobile.g3wlan";
			if (apkName != null && apkName.equals(serviceName))
			{

				return pi;
			}
		}
		return null;
	}

	/**
	 * readConfig方法。
	 * @param context Context对象。
	 */
	// read xml files to get tags
	private void readConfig(Context context)
	{
		Document doc = null;
		try
		{
			AssetManager assetManager = context.getAssets();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream inputStream = assetManager.open("ServiceConfig.xml", AssetManager.ACCESS_BUFFER);
			doc = builder.parse(inputStream); // 获取
			inputStream.close();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (FactoryConfigurationError f)
		{
			f.printStackTrace();
		}

		// If the config cannot be read, both tags keep their earlier values. mMandatoryTag starts
		// as true.
		if (doc != null)
		{
			Element rootElement = doc.getDocumentElement(); // 文档元素
			String install_mandatory_value = rootElement.getAttribute("install_mandatory");// 强制安装标记
			Log.v(TAG, "install_mandatory_value: " + install_mandatory_value);// 日志
			// Only the exact string "true" makes the update mandatory. A missing attribute comes
			// back as "" and counts as optional.
			if (install_mandatory_value != null && install_mandatory_value.equals("true"))
			{
				mMandatoryTag = true;
			}
			else
			{
				mMandatoryTag = false;
			}
			String service_version_value = rootElement.getAttribute("service_version");// 服务模块版本号
			Log.v(TAG, "service_version_value: " + service_version_value);// 日志
			// getAttribute returns "" when the attribute is missing
			if (service_version_value != null && service_version_value.length() > 0)
			{
				mVersionTag = Float.parseFloat(service_version_value);
			}
		}
	}

	/**
	 * checkVersionStatus方法。
	 * @param context Context对象。
	 * @return int 服务模块版本状态。
	 */
	// use service's version and tags to check which version is this
	private int checkVersionStatus(Context context)
	{
		// check if service is installed or not
		PackageInfo pi = readInstalledService(context);
		Log.v(TAG, "service installed?: " + (pi != null));// 日志
		// Every branch below overwrites -1, so it is never returned.
		int retVal = -1;
		if (pi == null)
		{
			// service is not installed
			retVal = UNINSTALLED; // uninstalled
		}
		else
		{
			// service is installed, check version
			readConfig(context);
			int installedServiceVersion = pi.versionCode;
			// The config's float version is compared with the installed integer versionCode. For
			// example, service_version "12" gives 12.0, and an installed versionCode of 12 counts
			// as new enough. If the attribute is absent, mVersionTag keeps its previous value (0
			// at first), so any installed build passes.
			if (mVersionTag <= installedServiceVersion)
			{
				retVal = NEWER_VERSION_INSTALLED; // newer version has been
													// installed
			}
			else if (mMandatoryTag)
			{
				retVal = INSTALL_MANDATORY; // install is mandatory
			}
			else
			{
				retVal = INSTALL_OPTIONAL;
			}
		}
		return retVal;
	}

	/**
	 * getServiceIsChecked方法。
	 * @param context Context对象。
	 * @return boolean 是否已检查过服务模块。
	 */
	private boolean getServiceIsChecked(Context context)
	{
		String check = getPreference(PREF_INIT_CHECKED, context);
		// A missing key reads as "", so a first run is always treated as unchecked.
		if (check.equals("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * setServiceIsChecked方法。
	 * @param context Context对象。
	 */
	// set init_check value as 1
	private void setServiceIsChecked(Context context)
	{
		setPreference(PREF_INIT_CHECKED, "1", context);
	}

	/**
	 * getPreference方法。
	 * @param key Preference的key值。
	 * @param context Context对象。
	 * @return String 该key值对应的Preference值。
	 */
	private String getPreference(String key, Context context)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String value = sharedPrefs.getString(key, "");
		return value;
	}

	/**
	 * setPreference方法。
	 * @param key Preference的key值。
	 * @param value Preference的value值。
	 * @param context Context对象。
	 */
	private void setPreference(String key, String value, Context context)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * markServiceInstalled方法。
	 */
	void markServiceInstalled()
	{
		Log.d(TAG, "markServiceInstalled");
		mInstallStatus = InstallStatus.INSTALL_SUCCESS;
		mServiceCore.setState(CoreState.READY);
	}
}
