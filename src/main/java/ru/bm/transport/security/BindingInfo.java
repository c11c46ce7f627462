/*
 * Holds one payment order's state. The user's choices (ticket, service, amount, load and payment
 * mode, binding, CVC) are set field by field. The server's getPaymentCapabilities.do response is
 * kept whole in order and read on demand through the key constants. loadFromJson must come before
 * any getter that reads order, because order is null until then. Binding-dependent getters read
 * the entry at bindingIndex in the bindings array, so setBindingIndex must choose one first.
 */
package ru.bm.transport.security;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Заказ: покупаемый билет или регистрируемая карта. Выбор пользователя хранится в полях, ответ
 * getPaymentCapabilities.do (номер заказа, тип карты, привязки) - в том виде, в котором пришел.
 */
public final class BindingInfo
{
	// Поля ответа getPaymentCapabilities.do
	static final String MD_ORDER = "mdOrder";
	static final String CARD_TYPE = "cardType";
	static final String PRODUCT_CODE = "productCode";
	static final String PASSES_LEFT = "passesLeft";
	static final String CVC_REQUIRED = "cvcRequired";
	static final String BINDINGS = "bindings";
	static final String COMMISSION = "commission";
	static final String BINDING_ID = "bindingId";
	static final String MASKED_PAN = "maskedPan";

	// Сертификат пользователя (для режима оплаты, отличного от 0)
	public byte[] payload = null;

	// Режим оплаты: 0 - фиктивный платеж (регистрация карты), иначе покупка
	private final int paymentMode;
	// Карта, которой оплачивается заказ, подтверждена
	private boolean verified = false;
	// Состояние заказа
	private int state = 0;
	// Ответ getPaymentCapabilities.do
	private JSONObject order = null;

	// Выбранный билет
	private String ticketType = null;
	private String ticketNo = null;
	private String ticketCode = null;
	private String serviceId = null;
	private String serviceName = null;
	private int amount = 0;
	// Границы суммы пополнения; без ограничений, пока их не задаст предложение карты
	private BigDecimal minAmount = BigDecimal.ZERO;
	private BigDecimal maxAmount = BigDecimal.valueOf(Integer.MAX_VALUE);

	// 0 - удаленное пополнение, 1 - запись на приложенную карту
	private int loadMode = 0;
	// 0 - привязанной картой, 1 - по реквизитам новой карты
	private int paymentType = 0;
	// Выбранная привязка (-1 - не выбрана) и карта
	private int bindingIndex = -1;
	private String selectedCard = "";
	private String cvc = "";

	public BindingInfo(int paymentMode)
	{
		this.paymentMode = paymentMode;
	}

	public int getPaymentMode()
	{
		return paymentMode;
	}

	// Подтвердить карту заказа
	public void setVerified()
	{
		verified = true;
	}

	public boolean isVerified()
	{
		return verified;
	}

	/**
	 * Запоминает ответ getPaymentCapabilities.do; выбор привязки начинается заново. verified -
	 * карта заказа уже подтверждена (оплата привязанной картой); новую карту подтверждает 3-D Secure.
	 */
	public void loadFromJson(JSONObject json, boolean verified)
	{
		// The new response replaces the previous one. bindingIndex is reset because an index into
		// the old bindings array may not fit the new one.
		order = json;
		this.verified = verified;
		bindingIndex = -1;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getMdOrder() throws JSONException
	{
		// getString throws JSONException when mdOrder is absent, unlike the opt getters below.
		return order.getString(MD_ORDER);
	}

	// 0 - удаленное пополнение, 2 - единый кошелек (ЕК), иначе билет
	public int getCardType()
	{
		// optInt yields 0 when cardType is absent or not numeric, so such a response reads as
		// remote top-up.
		return order.optInt(CARD_TYPE);
	}

	public String getProductCode()
	{
		// optString here and in getPassesLeft yields an empty string instead of throwing when the
		// key is absent.
		return order.optString(PRODUCT_CODE);
	}

	public String getPassesLeft()
	{
		return order.optString(PASSES_LEFT);
	}

	// Маска номера новой карты, которой оплачивается заказ
	public String getMaskedPan() throws JSONException
	{
		return order.getString(MASKED_PAN);
	}

	// Ответ с массивом привязок, которыми можно оплатить заказ
	public JSONObject getBindings()
	{
		// Returns the whole response, not just the array; callers read the bindings key
		// themselves.
		return order;
	}

	public void setBindingIndex(int index)
	{
		bindingIndex = index;
	}

	private JSONObject getSelectedBinding() throws JSONException
	{
		// While bindingIndex is still -1, getJSONObject(-1) throws JSONException, so getCommission
		// and getBindingId fail until a binding is chosen. A missing bindings array throws too.
		return order.getJSONArray(BINDINGS).getJSONObject(bindingIndex);
	}

	public String getCommission() throws JSONException
	{
		return getSelectedBinding().getString(COMMISSION);
	}

	public String getBindingId() throws JSONException
	{
		return getSelectedBinding().getString(BINDING_ID);
	}

	public void setSelectedCard(String card)
	{
		selectedCard = card;
	}

	// CVC нужен для выбранной привязки, а без нее - для карты самого заказа
	public boolean isCvcRequired() throws JSONException
	{
		// optBoolean gives false when the flag is absent, so a missing cvcRequired means no CVC is
		// asked.
		if (bindingIndex >= 0)
			return getSelectedBinding().optBoolean(CVC_REQUIRED);
		return order.optBoolean(CVC_REQUIRED);
	}

	public void setCvc(String code)
	{
		cvc = code;
	}

	public boolean hasCvc()
	{
		// Null and empty both count as no CVC.
		return cvc != null && cvc.length() > 0;
	}

	public String getCvc()
	{
		return cvc;
	}

	public void setLoadMode(int mode)
	{
		loadMode = mode;
	}

	public int getLoadMode()
	{
		return loadMode;
	}

	public void setPaymentType(int type)
	{
		paymentType = type;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setTicketType(String type)
	{
		ticketType = type;
	}

	public String getTicketType()
	{
		return ticketType;
	}

	// Номер транспортной карты: введенный или считанный с карты
	public void setTicketNo(String number)
	{
		ticketNo = number;
	}

	// Вызывающие читают номер вместе с данными ответа и обрабатывают JSONException
	public String getTicketNo() throws JSONException
	{
		return ticketNo;
	}

	public void setTicketCode(String code)
	{
		ticketCode = code;
	}

	public String getTicketCode()
	{
		return ticketCode;
	}

	public void setServiceId(String id)
	{
		serviceId = id;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceName(String name)
	{
		serviceName = name;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	// Сумма в рублях
	public void setAmount(int sum)
	{
		amount = sum;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setMinAmount(BigDecimal sum)
	{
		minAmount = sum;
	}

	public BigDecimal getMinAmount()
	{
		return minAmount;
	}

	public void setMaxAmount(BigDecimal sum)
	{
		maxAmount = sum;
	}

	public BigDecimal getMaxAmount()
	{
		return maxAmount;
	}
}
