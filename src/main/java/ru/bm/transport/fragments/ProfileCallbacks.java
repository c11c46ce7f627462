package ru.bm.transport.fragments;

/**
 * Callbacks for the signed-in screens: the start screen, 3-D Secure, the card list, adding a card,
 * writing to the card, remote purchase and closing the current screen.
 */
public interface ProfileCallbacks {

    public void openStartScreen(boolean resetOrder);

    public void openThreeDs();

    public void reloadCards();

    public void openAddCard();


    public void writeToCard();

    public void openRemotePurchase();

    public void closeScreen();
}
