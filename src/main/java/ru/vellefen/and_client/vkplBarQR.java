/*
 * Decodes the text of a scanned payment code into payee, payer and amount fields and formats them
 * for display. Text containing ST00012 is read as pipe-separated key=value pairs; a 22-character
 * text starting with 0 is read by position, with payee details taken from the shared ukInfo list
 * by company code. isBarQR reports whether either format was recognised, and toString prints only
 * the non-empty fields.
 */
package ru.vellefen.and_client;

public class vkplBarQR
{
    public String purpose;
    public String name;
    public String personalAcc;
    public String BIC;
    public String payeeINN;
    public String lastname;
    public String payerAddress;
    public String persAcc;
    public String paymPeriod;
    public String clientNo;
    public String clientDocNo;
    public String sum;

    /**
     * The parser sets at most one of these; for unrecognised text both stay false and isBarQR
     * returns false.
     */
    boolean isSber;
    boolean isVkplBar;


    public boolean isBarQR()
    {
        return isSber || isVkplBar;
    }



    /**
     * Every field starts empty so that toString's isEmpty checks work on fields the recognised
     * format does not fill.
     */
    public vkplBarQR(String str)
    {
        purpose = "";
        name = "";
        personalAcc = "";
        BIC = "";
        payeeINN = "";
        lastname = "";
        payerAddress = "";
        persAcc = "";
        paymPeriod = "";
        clientNo = "";
        clientDocNo = "";
        sum = "";
        isSber = false;
        isVkplBar = false;

        parsSberQR(str);
    }


    private void parsSberQR(String str)
    {
        if (str.indexOf("ST00012") != -1)
        {

            isSber = false;
            isVkplBar = false;

            try
            {
                purpose = getQRfield(str, "Purpose=");
                name = getQRfield(str, "Name=");
                personalAcc = getQRfield(str, "PersonalAcc=");
                BIC = getQRfield(str, "BIC=");
                payeeINN = getQRfield(str, "PayeeINN=");
                lastname = getQRfield(str, "lastName=");
                payerAddress = getQRfield(str, "payerAddress=");
                persAcc = getQRfield(str, "persAcc=");
                paymPeriod = getQRfield(str, "paymPeriod=");
                clientNo = getQRfield(str, "clientNo=");
                clientDocNo = getQRfield(str, "clientDocNo=");
                sum = getQRfield(str, "Sum=");

                isSber = true;
            } catch (Exception ex)
            {
            }
        } else if (str.length() == 22 && str.indexOf("0") == 0)
        {
            // If the first three characters reduce to 9 after zero removal, as with 009, the
            // company code takes five characters, otherwise four. Example: 0123... gives 12 from
            // 012, so fcomp is 123 from 0123; 00945... gives fcomp 945.
            String fcomp;
            if (!del0(str.substring(0,3)).equals("9"))
            {
                fcomp = del0(str.substring(0, 4).trim());
            }
            else
            {
                fcomp = del0(str.substring(0, 5).trim());
            }
            // The first getInstance call may start loading the list; when the code is not found
            // the exception is swallowed, nothing below is assigned and isVkplBar stays false.
            ukInfo ukInfos = ukInfo.getInstance();
            try
            {
                ukInfoItem ukInfoItem = ukInfos.findItem(fcomp);
                name = ukInfoItem.name;
                payeeINN = ukInfoItem.inn;
                personalAcc = ukInfoItem.rs;
                BIC = ukInfoItem.bic;
                // The account is the first ten characters without leading zeros; the amount starts
                // at index 11, so index 10 is skipped, and an all-zero amount becomes empty and is
                // then set to 000.
                persAcc = del0(str.substring(0, 10).trim());
                sum = del0(str.substring(11).trim());
                if (sum.isEmpty())
                {
                    sum = "000";
                }
                isVkplBar = true;
            } catch (ukInfo.ukFindException ex)
            {
            }
        }
    }

    @Override
    public String toString()
    {
        String strResult = "";
        if (!purpose.isEmpty())
        {
            strResult += purpose + "\r\n\r\n";
        }
        if (!name.isEmpty())
        {
            strResult += "Получатель: " + name + "\r\n";
        }
        if (!personalAcc.isEmpty())
        {
            strResult += "р/счет: " + personalAcc + "\r\n";
        }
        if (!BIC.isEmpty())
        {
            strResult += "БИК: " + BIC + "\r\n";
        }
        if (!payeeINN.isEmpty())
        {
            strResult += "ИНН: " + payeeINN + "\r\n";
        }
        if (!lastname.isEmpty())
        {
            strResult += "\r\nПлательщик: " + lastname + "\r\n";
        }
        if (!payerAddress.isEmpty())
        {
            strResult += "Адрес: " + payerAddress + "\r\n";
        }
        if (!persAcc.isEmpty())
        {
            strResult += "Л/счет: " + persAcc + "\r\n";
        }
        if (!paymPeriod.isEmpty())
        {
            strResult += "Период: " + paymPeriod + "\r\n";
        }
        if (!clientNo.isEmpty())
        {
            strResult += "№ клиента: " + clientNo + "\r\n";
        }
        if (!clientDocNo.isEmpty())
        {
            strResult += "№ квитанции: " + clientDocNo + "\r\n";
        }
        if (!sum.isEmpty())
        {
            // The last two digits are kopecks: "12345" prints as 123.45. A shorter sum is padded
            // with zeros to three digits, so "5" prints as 0.05.
            while (sum.length() < 3)
            {
                // The padded value is stored back into sum, so later calls see the padded text.
                sum = "0" + sum;
            }
            String buf = sum.substring(0, sum.length() - 2).trim();
            buf += ".";
            buf += sum.substring(sum.length() - 2).trim();
            strResult += "Сумма: " + buf + " руб.\r\n";
        }
        return strResult;
    }

    /**
     * Returns the text after the first occurrence of the key up to the next pipe, or to the end
     * when no pipe follows; an absent key gives an empty string.
     */
    private String getQRfield(String str, String cod)
    {

        String strRc = "";
        if (str.indexOf(cod) != -1)
        {
            try
            {
                strRc = str.substring(str.indexOf(cod) + cod.length()).trim();
                if (strRc.indexOf("|") != -1)
                {
                    strRc = strRc.substring(0, strRc.indexOf("|")).trim();
                }
            } catch (Exception ex)
            {
            }
        }


        return strRc;
    }

    /**
     * Strips leading zeros, trimming after each one, so "0 05" becomes "5" and "000" becomes
     * empty.
     */
    private String del0(String str)
    {
        String buf = str;
        while (buf.indexOf("0") == 0)
        {
            try
            {
                buf = buf.substring(1).trim();
            } catch (Exception ex)
            {
            }
        }
        return buf;
    }

}
