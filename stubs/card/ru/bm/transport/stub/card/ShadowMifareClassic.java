package ru.bm.transport.stub.card;

import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in card, the reader's side: a Robolectric shadow of android.nfc.tech.MifareClassic (test
 * code, registered for all tests by "shadows=" in src/test/resources/robolectric.properties).
 * It talks to the StandInCard registered under the tag's id: connect fails (TagLostException)
 * while no such card is in the field, authenticateSectorWithKeyA checks the key against the
 * sector trailer, readBlock/writeBlock work on the authenticated sector only, as a card does.
 * The real MifareClassic constructor runs (it needs the NfcA extras that StandInCard.tag puts in).
 */
@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology
{
	@RealObject
	private MifareClassic realCard;

	private boolean connected;
	private int authenticatedSector = -1;

	// The card in the field, or TagLostException
	private StandInCard card() throws TagLostException
	{
		StandInCard card = StandInCard.get(realCard.getTag().getId());
		if (card == null || !card.isPresent())
		{
			connected = false;
			throw new TagLostException("Tag was lost.");
		}
		return card;
	}

	private StandInCard connectedCard() throws TagLostException
	{
		if (!connected)
			throw new IllegalStateException("Call connect() first!");
		return card();
	}

	@Override
	@Implementation
	protected void connect() throws IOException
	{
		card();
		connected = true;
		authenticatedSector = -1;
	}

	@Override
	@Implementation
	protected boolean isConnected()
	{
		StandInCard card = StandInCard.get(realCard.getTag().getId());
		return connected && card != null && card.isPresent();
	}

	@Override
	@Implementation
	protected void close()
	{
		connected = false;
		authenticatedSector = -1;
	}

	@Implementation
	protected boolean authenticateSectorWithKeyA(int sector, byte[] key) throws IOException
	{
		if (sector < 0 || sector >= StandInCard.SECTORS)
			throw new IndexOutOfBoundsException("sector out of bounds: " + sector);
		boolean ok = connectedCard().checkKey(sector, key);
		authenticatedSector = ok ? sector : -1;
		return ok;
	}

	private StandInCard authenticatedCard(int block) throws IOException
	{
		StandInCard card = connectedCard();
		if (block < 0 || block >= StandInCard.SECTORS * StandInCard.BLOCKS_IN_SECTOR)
			throw new IndexOutOfBoundsException("block out of bounds: " + block);
		if (block / StandInCard.BLOCKS_IN_SECTOR != authenticatedSector)
			throw new IOException("Transceive failed");
		return card;
	}

	@Implementation
	protected byte[] readBlock(int block) throws IOException
	{
		return authenticatedCard(block).read(block);
	}

	@Implementation
	protected void writeBlock(int block, byte[] data) throws IOException
	{
		StandInCard card = authenticatedCard(block);
		// block 0 (manufacturer block) is read-only
		if (block == 0)
			throw new IOException("Transceive failed");
		card.write(block, data);
	}
}
