package ru.bm.transport.stub.card;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the transport card (a device): a MIFARE Classic 1K card kept in memory for tests
 * and runs under Robolectric. Not part of the app and not the real card. It holds no ticket logic:
 * what the blocks mean is the server's business.
 *
 * A test registers a card with put(id), fills or inspects its blocks (hex, as in the rpcData form:
 * 16 sectors x 4 blocks x 16 bytes; block = index inside the sector) and taps it by handing the
 * activity tap() (a TECH_DISCOVERED intent with EXTRA_TAG and EXTRA_ID), as the system would.
 * ShadowMifareClassic (registered in robolectric.properties) reads and writes these blocks.
 * A new card is blank: data blocks zero, every sector trailer FFFFFFFFFFFF FF078069 FFFFFFFFFFFF
 * (key A, access bits, key B). setPresent(false) takes it out of the field.
 */
public final class StandInCard
{
	static final int SECTORS = 16, BLOCKS_IN_SECTOR = 4, BLOCK_SIZE = 16;

	private static final Map<String, StandInCard> cards = new HashMap<String, StandInCard>();

	private final byte[] id;
	private final byte[][] blocks = new byte[SECTORS * BLOCKS_IN_SECTOR][BLOCK_SIZE];
	private boolean present = true;

	private StandInCard(byte[] id)
	{
		this.id = id.clone();
		System.arraycopy(id, 0, blocks[0], 0, Math.min(id.length, BLOCK_SIZE));
		for (int sector = 0; sector < SECTORS; sector++)
			setBlock(sector, BLOCKS_IN_SECTOR - 1, "FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
	}

	/** Registers a new blank card with this tag id (replacing any card of that id) and returns it. */
	public static synchronized StandInCard put(byte[] id)
	{
		StandInCard card = new StandInCard(id);
		cards.put(toHex(id), card);
		return card;
	}

	/** The registered card of this tag id, or null. */
	public static synchronized StandInCard get(byte[] id)
	{
		return id == null ? null : cards.get(toHex(id));
	}

	/** Forgets every card. The registry is static and outlives a test: call it in @Before or @After. */
	public static synchronized void clear()
	{
		cards.clear();
	}

	/** The Tag the system gives for a MIFARE Classic card with this id (techs NfcA + MifareClassic). */
	public static Tag tag(byte[] id)
	{
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 4, 0 });
		// 1 = TagTechnology.NFC_A, 8 = TagTechnology.MIFARE_CLASSIC
		return Tag.createMockTag(id, new int[] { 1, 8 }, new Bundle[] { nfcA, new Bundle() }, 0);
	}

	/** The intent of a tap of the card with this id, as the system hands it to the activity. */
	public static Intent tapIntent(byte[] id)
	{
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag(id));
		intent.putExtra(NfcAdapter.EXTRA_ID, id);
		return intent;
	}

	public Intent tap()
	{
		return tapIntent(id);
	}

	public synchronized boolean isPresent()
	{
		return present;
	}

	public synchronized void setPresent(boolean present)
	{
		this.present = present;
	}

	/** Block contents as 32 upper-case hex digits, as stored (key A of a trailer included). */
	public synchronized String getBlock(int sector, int block)
	{
		return toHex(blocks[sector * BLOCKS_IN_SECTOR + block]);
	}

	public synchronized void setBlock(int sector, int block, String hex)
	{
		write(sector * BLOCKS_IN_SECTOR + block, fromHex(hex));
	}

	/** Sets key A (12 hex digits) in the sector trailer. */
	public synchronized void setKeyA(int sector, String hex)
	{
		System.arraycopy(fromHex(hex), 0, blocks[sector * BLOCKS_IN_SECTOR + BLOCKS_IN_SECTOR - 1], 0, 6);
	}

	// Key A is bytes 0-5 of the sector trailer
	synchronized boolean checkKey(int sector, byte[] key)
	{
		byte[] trailer = blocks[sector * BLOCKS_IN_SECTOR + BLOCKS_IN_SECTOR - 1];
		if (key == null || key.length != 6)
			return false;
		for (int i = 0; i < 6; i++)
			if (trailer[i] != key[i])
				return false;
		return true;
	}

	// As a card answers: key A of a trailer always reads as zeros
	synchronized byte[] read(int block)
	{
		byte[] data = blocks[block].clone();
		if (block % BLOCKS_IN_SECTOR == BLOCKS_IN_SECTOR - 1)
			for (int i = 0; i < 6; i++)
				data[i] = 0;
		return data;
	}

	synchronized void write(int block, byte[] data)
	{
		if (data.length != BLOCK_SIZE)
			throw new IllegalArgumentException("a block holds 16 bytes");
		blocks[block] = data.clone();
	}

	static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	static byte[] fromHex(String hex)
	{
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
