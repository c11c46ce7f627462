/*
 * Lets an open screen receive MIFARE Classic taps, then reads or writes the card as the server's
 * rpcData directs. setup builds the dispatch intent and filters once. enableForeground and
 * disableForeground switch dispatch on and off around the screen's visible life. The tap intent
 * delivered to the screen is then passed to readCard, writeCard or checkConnection. Each card
 * method opens its own connection and closes it in finally, so no connection outlives a call. Key,
 * block and data hex goes through fromHex, and read blocks come back through toHex.
 */
package ru.bm.transport.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Слой NFC: перехват касаний карты открытым экраном (foreground dispatch) и чтение/запись
 * транспортной карты MIFARE Classic по указаниям сервера (rpcData).
 *
 * Форма rpcData (общая с сервером; карта MIFARE Classic 1K, 16 секторов x 4 блока x 16 байт,
 * ключи и данные - hex в верхнем регистре):
 * - ответ rpcRead.do: {"rpcData":{"sectors":[{"sector":8,"key":"FFFFFFFFFFFF"}, ...]}}
 *   readCard: каждый сектор авторизуется ключом A, читаются все его блоки; результат (sectorBlocks
 *   для rpcStatus.do) - JSON-объект {"8":["<32 hex>","<32 hex>","<32 hex>","<32 hex>"], ...}.
 * - ответ rpcWrite.do: {"rpcData":{"blocks":[{"sector":8,"key":"FFFFFFFFFFFF","block":1,"data":"<32 hex>"}, ...]}}
 *   writeCard: сектор авторизуется ключом A, 16 байт пишутся в блок sectorToBlock(sector)+block
 *   (block - номер блока внутри сектора).
 * - serial для rpcRead.do: Base64 (DEFAULT) от id метки.
 */
public class ActivityResultHolder
{
	/**
	 * Stays null on a device without NFC, and then enableForeground and disableForeground do
	 * nothing.
	 */
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] filters;
	private String[][] techLists;

	// Подготовка перехвата: касание карты приходит в onNewIntent этого же экрана
	public void setup(Activity activity)
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// С Android 12 PendingIntent должен быть изменяемым, чтобы система добавила в него метку
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
		filters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
		techLists = new String[][] { { MifareClassic.class.getName() } };
	}

	public void enableForeground(Activity activity)
	{
		// setup runs lazily on the first enable, so callers need not call it first.
		if (pendingIntent == null)
			setup(activity);
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
	}

	public void disableForeground(Activity activity)
	{
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(activity);
	}

	private static Tag getTag(Intent intent)
	{
		return intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	}

	private static MifareClassic getCard(Intent intent)
	{
		Tag tag = getTag(intent);
		return tag == null ? null : MifareClassic.get(tag);
	}

	// Карта ещё в поле (к ней можно подключиться)
	public static boolean checkConnection(Intent intent)
	{
		MifareClassic card = getCard(intent);
		if (card == null)
			return false;
		try
		{
			// Connecting is the test: an IOException means the card has left the field and gives
			// false. The connection is closed again either way.
			card.connect();
			return card.isConnected();
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			close(card);
		}
	}

	public byte[] getTagId(Intent intent)
	{
		Tag tag = getTag(intent);
		return tag == null ? null : tag.getId();
	}

	// Чтение секторов, указанных сервером; "h:..." при ошибке
	public String readCard(Intent intent, JSONObject rpcData)
	{
		MifareClassic card = getCard(intent);
		if (card == null)
			return "h:Карта не поддерживается (нужна MIFARE Classic)";
		try
		{
			card.connect();
			JSONArray sectors = rpcData.getJSONArray("sectors");
			JSONObject result = new JSONObject();
			// A failed authentication or an exception on any entry ends the whole read. Sectors
			// already read are discarded and only the error string is returned.
			for (int i = 0; i < sectors.length(); i++)
			{
				JSONObject entry = sectors.getJSONObject(i);
				int sector = entry.getInt("sector");
				if (!card.authenticateSectorWithKeyA(sector, fromHex(entry.getString("key"))))
					return "h:Ошибка авторизации сектора " + sector;
				JSONArray blocks = new JSONArray();
				int first = card.sectorToBlock(sector);
				// Every block of the sector is read, including its last one, so a 1K sector yields
				// four 32-character hex strings.
				for (int b = 0; b < card.getBlockCountInSector(sector); b++)
					blocks.put(toHex(card.readBlock(first + b)));
				result.put(String.valueOf(sector), blocks);
			}
			return result.toString();
		}
		catch (Exception e)
		{
			// Errors here carry the h: prefix, like the unsupported-card and authentication
			// results, while writeCard returns bare text.
			return "h:Ошибка чтения бесконтактной карты. " + e.getMessage();
		}
		finally
		{
			close(card);
		}
	}

	// Запись блоков, указанных сервером; "" при успехе, иначе текст ошибки
	public String writeCard(Intent intent, JSONObject rpcData)
	{
		MifareClassic card = getCard(intent);
		if (card == null)
			return "Карта не поддерживается (нужна MIFARE Classic)";
		try
		{
			card.connect();
			JSONArray blocks = rpcData.getJSONArray("blocks");
			for (int i = 0; i < blocks.length(); i++)
			{
				JSONObject entry = blocks.getJSONObject(i);
				int sector = entry.getInt("sector");
				if (!card.authenticateSectorWithKeyA(sector, fromHex(entry.getString("key"))))
					return "Ошибка авторизации сектора " + sector;
				// block is relative to the sector: sector 8 starts at block 32 on a 1K card, so
				// block 1 writes absolute block 33. Entries are written in order, so a failure
				// leaves the earlier blocks already written.
				card.writeBlock(card.sectorToBlock(sector) + entry.getInt("block"), fromHex(entry.getString("data")));
			}
			// An empty string is the success signal. Any error text, including e.toString() from
			// the catch, is non-empty.
			return "";
		}
		catch (Exception e)
		{
			return e.toString();
		}
		finally
		{
			close(card);
		}
	}

	/**
	 * Close failures are ignored so they cannot replace the result already being returned from the
	 * try.
	 */
	private static void close(MifareClassic card)
	{
		try
		{
			card.close();
		}
		catch (IOException e)
		{
		}
	}

	private static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	private static byte[] fromHex(String hex)
	{
		// The length is halved with integer division, so an odd trailing character is ignored. A
		// non-hex pair throws NumberFormatException, which the card methods catch and turn into
		// their error result.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
