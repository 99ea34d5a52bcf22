// Stand-in for the support library's FileProvider: serves files under the roots named in its paths resource as content:// URIs.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider
{
	private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file)
	{
		String path = canonical(file);
		for (Map.Entry<String, File> root : roots(context, authority).entrySet())
		{
			String rootPath = canonical(root.getValue());
			if (path.startsWith(rootPath + "/"))
			{
				return new Uri.Builder().scheme("content").authority(authority)
						.appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	/** The roots from the provider's paths resource: each entry's name and directory. */
	private static Map<String, File> roots(Context context, String authority)
	{
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null)
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_PATHS);
		if (parser == null)
			throw new IllegalArgumentException("Missing " + META_DATA_PATHS + " meta-data");
		Map<String, File> roots = new HashMap<>();
		try
		{
			for (int type = parser.next(); type != XmlResourceParser.END_DOCUMENT; type = parser.next())
			{
				if (type != XmlResourceParser.START_TAG)
					continue;
				File base = null;
				if ("files-path".equals(parser.getName()))
					base = context.getFilesDir();
				else if ("cache-path".equals(parser.getName()))
					base = context.getCacheDir();
				if (base != null)
				{
					String sub = parser.getAttributeValue(null, "path");
					roots.put(parser.getAttributeValue(null, "name"), sub == null ? base : new File(base, sub));
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Failed to parse " + META_DATA_PATHS + " meta-data", e);
		}
		finally
		{
			parser.close();
		}
		return roots;
	}

	private static String canonical(File file)
	{
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
		}
	}

	private File fileForUri(Uri uri) throws FileNotFoundException
	{
		File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
		if (root == null)
			throw new FileNotFoundException("Unable to find configured root for " + uri);
		File file = new File(root, uri.getPath().substring(uri.getPath().indexOf('/', 1) + 1));
		if (!canonical(file).startsWith(canonical(root) + "/"))
			throw new SecurityException("Resolved path jumped beyond configured root");
		return file;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		String name = uri.getLastPathSegment();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external deletes");
	}
}
