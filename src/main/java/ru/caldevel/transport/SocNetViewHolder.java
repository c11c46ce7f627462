package ru.caldevel.transport;

/**
 * Обертка представления SocNetView.
 */
final class SocNetViewHolder {
    /** Поле представления. */
    final SocNetView view;

    /**
     * Конструктор обертки.
     * @param viewArg Представление.
     */
    SocNetViewHolder(final SocNetView viewArg) {
        // Holds one SocNetView. The reference is final and set only here.
        view = viewArg;
    }
}
