package com.ixmeno.lib.exchange.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONObject;

/**
 * Класс изображения отправляемого в сообщении. Личность изображения определяется его локальным ключом в базе.<br/>
 * Класс используется для:
 * <li> хранения в заданном размере при выборе пользователм изображений из каталога/библиотеки
 * <li> хранения и разбора изображений из принятого сообщения при необходимые
 * <li> отправка изображения происходит не напрямую, а через формирование строки json для всего сообщения. При этом сведения об изображении через элементы
 * класса FileBase.
 */
public class Image extends FileBase {

	/**
	 * Saved by ordinal in getState, so keep this order. IS_NO means no size was chosen and gives
	 * an empty suffix in getStringSize.
	 */
	public static enum EImageSize {IS_BIG, IS_MED, IS_SMALL, IS_NO};
	
	/**
	 * Собственно изображение, декодированное из данных файла
	 */
	private Bitmap oBitmap = null;

    /**
     * Десериализация объекта из Bundle
     * @param oItem источник
     */
    public Image(Bundle oItem){
        super(oItem);
        // The size ordinal must have been written by Image.getState. If the key is absent, getInt
        // returns 0, which reads as IS_BIG.
        eSize = EImageSize.values()[oItem.getInt("eSize")];
    }

    /**
     * Сериализация объекта в Bundle
     */
    @Override
    public Bundle getState(){
        Bundle oRes = super.getState();

        oRes.putInt("eSize", eSize.ordinal());
        return oRes;
    }

	/**
	 * Конструктор для копирования. Файл в базу после выбора пользователем указанного размера
	 * @param oImage образец
	 */
	public Image(Image oImage){
		// Copies only key and size. Bitmap and file data stay null in the copy.
		super(oImage.getKey(), EFileType.FT_IMAGE);
		
		this.eSize = oImage.eSize; 
	}

	/**
	 * Конструктор. Файл в базу после выбора пользователем указанного размера
	 * @param sKey локальный ключ в базе
	 * @param eSize заданный пользователем размер. прочерк не предусмотрен
	 */
	public Image(String sKey, EImageSize eSize){
		super(sKey, EFileType.FT_IMAGE);
		this.eSize = eSize;
	}

	/**
	 * Конструктор, используемый в FileBase.constructFile; размер задаётся строкой
	 * @param sKey локальный ключ в базе
	 * @param sSize строковое обозначение размера ("s", "m", "l"), иначе размер не задан
	 */
	Image(String sKey, String sSize){
		super(sKey, EFileType.FT_IMAGE);
		// This mapping must stay the inverse of getStringSize so a size survives getJson followed
		// by constructFile. Any other string, including an empty one, gives IS_NO.
		if(sSize.equals("s")) eSize = EImageSize.IS_SMALL;
		else if (sSize.equals("m")) eSize = EImageSize.IS_MED;
		else if (sSize.equals("l")) eSize = EImageSize.IS_BIG;
		else eSize = EImageSize.IS_NO;
	}

	/**
	 * Возвращает собственно изображение
	 */
	public Bitmap getBitmap(){
		return oBitmap; 
	}

	/**
	 * Устанавливает собственно изображение и данные, хранимые в базе, в виде массива
	 * @param vFile данные 
	 */
	
	@Override
	public FileBase setData(byte[] vFile){
		// Decoding happens before vFile is stored, so a null array throws here and leaves both
		// fields unchanged. If the bytes are not a decodable image, oBitmap becomes null while the
		// data is still kept.
		oBitmap = BitmapFactory.decodeByteArray(vFile, 0, vFile.length);
        this.vFile = vFile;
		
		return this;
	}
	
	/**
	 * Возвращает строковое обозначение размера изображения, добавляемое в локальный ключ для файла типа изображение, хранимого в базе
	 */
	public String getStringSize(){
		String sSize;
		switch(eSize){
			case IS_MED:
				sSize = "m";
				break;
			case IS_BIG:
				sSize = "l";
				break;
			case IS_SMALL: 
				sSize = "s";
				break;
			default:
				sSize = "";
		}
		return sSize;
	}
	
	/**
	 * Получить линейный ключ в базе, по которому хранится файл типа изображение. Параметры данного файла закодированы в самом локальном ключе
	 */
	@Override
	public String getFullKey(){
		// For example, key "42" with IS_MED gives "42-m", while IS_NO gives "42-". Each size of
		// the same image therefore has its own key.
		return sKey+"-"+getStringSize();
	}
	
	/**
	 * Возвращает строковое описание файла
	 */
	@Override
	public String getStringType(){
		return "image";
	}
	
	/**
	 * Возвращает выбранный пользователем размер изображения
	 */
	public EImageSize getSize(){
		return eSize;
	}
	
	/**
	 * This initializer runs before every constructor body, so constructors that assign eSize
	 * override it.
	 */
	private EImageSize eSize = EImageSize.IS_NO;
	
	/**
	 * Изменяет выбранный пользователем размер изображения
	 * @param eSize новый размер
	 * @return ссылка на результирующий объект, она так же машинально присутствует у исходного
	 */
	public Image setSize(EImageSize eSize){
		// Changes this object in place, so getFullKey changes for everyone holding the reference.
		this.eSize = eSize;
		return this;
	}

    /**
     * Возвращает сведения об объекте в виде Json-объекта
     */
    @Override
    public JSONObject getJson(){
        JSONObject oRes = super.getJson();
        try{
            // Adds the size code next to type and key, where constructFile reads it back.
            oRes.put("size", getStringSize());
        }catch(Exception e){Log.e(e.getMessage());}
        return oRes;
    }
}
