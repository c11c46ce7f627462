/*
 * Lets the user choose an avatar from the camera or from the picture pickers, and turns the result
 * into a scaled Bitmap. showPickerDialog starts the chosen intent through the fragment if one was
 * given, otherwise through the activity. The caller's onActivityResult must then pass the returned
 * Intent to loadAvatar. loadAvatar decodes the picture in two passes, shows it, and stores it in
 * avatar. With a fragment, it also stores the Base64 form in BM_App. encodeBitmap and decodeBitmap
 * convert between a Bitmap and Base64 JPEG text.
 */
package ru.bm.transport.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.caldevel.transport.BM_App;

/**
 * Выбор аватара: снимок камерой или картинка из галереи.
 * Результат приходит в onActivityResult вызывающего под кодами:
 * 1 - документ (ACTION_OPEN_DOCUMENT), 2 - галерея (ACTION_GET_CONTENT), 3 - снимок камеры (экстра "data").
 */
public final class AvatarPicker
{
	// Наибольшая сторона аватара, пикселей
	private static final int AVATAR_SIZE = 200;

	private final Activity activity;
	// Фрагмент, которому вернется результат (может быть null)
	private final Fragment fragment;

	// Выбранный аватар
	public Bitmap avatar = null;

	public AvatarPicker(Activity activity)
	{
		this(activity, null);
	}

	public AvatarPicker(Activity activity, Fragment fragment)
	{
		this.activity = activity;
		this.fragment = fragment;
	}

	// Диалог выбора источника картинки
	public final void showPickerDialog()
	{
		new AlertDialog.Builder(activity)
				.setTitle("Аватар")
				.setItems(new String[] { "Камера", "Галерея" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the list position: 0 is the camera item and 1 the gallery item.
						// The document picker is used from KITKAT on, and the older content picker
						// below it.
						if (which == 0)
							startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 3);
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startForResult(intent, 1);
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startForResult(intent, 2);
						}
					}
				})
				.show();
	}

	private void startForResult(Intent intent, int requestCode)
	{
		// The result returns to whichever object started the request, so this branch is what lets
		// a fragment receive it in its own onActivityResult.
		if (fragment != null)
			fragment.startActivityForResult(intent, requestCode);
		else
			activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Загружает выбранную картинку (уменьшенную), показывает ее и запоминает в avatar.
	 * document: картинка получена через ACTION_OPEN_DOCUMENT (код 1), иначе через ACTION_GET_CONTENT (код 2);
	 * читаются обе одинаково, через ContentResolver.
	 * В профиле (с фрагментом) аватар сохраняется и в BM_App, откуда его берет сохранение профиля.
	 */
	public final void loadAvatar(Intent data, ImageView imageView, boolean document)
	{
		Bitmap bitmap = null;
		try
		{
			Uri uri = data.getData();

			// Размеры картинки
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, without allocating pixels. The stream is
			// reopened for the second pass because the first one consumed it.
			options.inJustDecodeBounds = true;
			InputStream in = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Уменьшаем до размера аватара
			int sample = 1;
			// sample doubles while halving again keeps both sides at least AVATAR_SIZE. Example:
			// 1000x800 goes to sample 2 (500x400), then 4 (250x200), and stops because 8 would
			// give 125x100, so it decodes at about 250x200.
			while (options.outWidth / (sample * 2) >= AVATAR_SIZE && options.outHeight / (sample * 2) >= AVATAR_SIZE)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = activity.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		}
		catch (Exception e)
		{
			// Any failure, including a null Intent or URI, ends in the toast below.
			bitmap = null;
		}

		if (bitmap == null)
		{
			Toast.makeText(activity, "Ошибка при работе с картинкой.", Toast.LENGTH_LONG).show();
			return;
		}

		avatar = bitmap;
		imageView.setImageBitmap(avatar);
		if (fragment != null)
			BM_App.setAvatar(encodeBitmap(avatar));
	}

	// Картинка в строку Base64 (JPEG)
	public static String encodeBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 JPEG; NO_WRAP keeps the Base64 text on one line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	// Строка Base64 в картинку, null если не удалось
	public static Bitmap decodeBitmap(String data)
	{
		try
		{
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			// decodeByteArray returns null for bytes that are not an image, while malformed Base64
			// throws and is caught below.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
