package com.ixmeno.lib.exchange.files;

import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONObject;

/**
 * Базовый класс файла для пересылки. Содержит основные свойства и методы.
 * <br/>
 * Данный класс не абстрактный, поэтому можно создавать обычные файлы (которые не изображения) с типом FT_FILE.
 */
public class FileBase extends ProtoFileBase {

    /**
     * Constants are saved by ordinal in getState, so their order is part of the stored format.
     * Reordering or inserting one changes how saved Bundles decode.
     */
    public static enum EFileType {FT_FILE, FT_IMAGE};

    /**
     * Тип данных
     */
    protected EFileType eType = null;
    /**
     * Собственно данные файла
     */
    protected byte[] vFile = null;

    /**
     * Десериализация объекта из Bundle
     * @param oItem источник
     */
    public FileBase(Bundle oItem){
        // Reads back the ordinal written by getState. Only type and key are restored; file data
        // stays null until setData is called.
        eType = FileBase.EFileType.values()[oItem.getInt("eType")];
        sKey = oItem.getString("sKey");
    }

    /**
     * Сериализация объекта в Bundle
     */
    public Bundle getState(){
        Bundle oRes = new Bundle();

        // The ordinal is stored rather than the name, which is why EFileType must keep its order.
        oRes.putInt("eType", eType.ordinal());
        oRes.putString("sKey", sKey);

        return oRes;
    }

    /**
     *Конструктор закрытый (в пределах пакета).
     *Используется в методе constructFile и в классе Image.
     */
    FileBase(String sKey, EFileType eType){
        this.sKey = sKey;
        this.eType = eType;
    }

    /**
     * Получить тип файла
     */
    public EFileType getType(){
        return eType;
    }

    /**
     * Полный ключ файла/изображения в БД
     */
    public String getFullKey(){
        return sKey;
    }

    /**
     * Данные файла
     */
    public byte[] getData(){
        // Returns the held array itself, so changes made by the caller show up in this object.
        return vFile;
    }

    /**
     * Устанавливает данные файла
     * @param vFile данные файла
     */
    public FileBase setData(byte[] vFile){
        this.vFile = vFile;

        return this;
    }

    /**
     * Возвращает тип объекта в виде строки для формирования Json-объекта
     */
    public String getStringType(){
        return "file";
    }

    /**
     * Возвращает сведения об объекте в виде Json-объекта
     */
    public JSONObject getJson(){
        JSONObject oRes = new JSONObject();
        // If a put fails, the error is only logged and the object is returned with whatever was
        // put before it.
        try{
            oRes.put("type", getStringType());
            oRes.put("key", sKey);
        }catch(Exception e){Log.e(e.getMessage());}
        return oRes;
    }

    /**
     * Фабричный метод, который возвращает экземпляр одного из классов по содержимому поля type.
     * @param oFile Json-объект с данными файла
     * @return созданный объект или null при ошибке разбора
     */
    public static FileBase constructFile(JSONObject oFile){
        FileBase oRes = null;
        try{
            // getString throws when "type" or "key" is absent. The exception is logged and null is
            // returned.
            String sType = oFile.getString("type");
            String sKey = oFile.getString("key");
            // Any type other than "image" becomes a plain FT_FILE. A missing "size" passes an
            // empty string, which Image turns into IS_NO.
            if(sType.equals("image")){
                    oRes = new Image(sKey, oFile.has("size")? oFile.getString("size"): "");
            }else{
                    oRes = new FileBase(sKey, EFileType.FT_FILE);
            }
        }catch(Exception e){
            Log.e(e.getMessage());
        }
        return oRes;
    }

}
