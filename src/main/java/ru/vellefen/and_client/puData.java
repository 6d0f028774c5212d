/*
 * Holds one meter's record. parsePU fills its fields from a pipe-separated server line, then
 * fillData decides which readings count as previous and current. The checks compare a new reading
 * with the previous reading in pdata. SendPU posts an accepted reading through appSettings and
 * records the outcome in send_error and send_error_text.
 */
package ru.vellefen.and_client;

public class puData {
	public String id, serial_num, locate, usluga, rem, date_beg, date_end, pfyear, pfmonth, pdate_input, pdata, tfyear, tfmonth, tdate_input, tdata, cur_year, cur_period;	
	public boolean send_error = false;
	public String send_error_text = "";
	
	private appSettings settings = appSettings.getInstance();
	
	public void setSerial(String serial)
	{
		this.serial_num = serial;
	}
	
	public String getSerial()
	{
		return serial_num;
	}
	
	public void parsePU(String s)
	{
		//   5|1254 50 25005|Прихожая правая|101|0|0|02082000|02082015||03052017|55,876|042016|02042017|52,972|2016|05/2017
		
		/*  id 
			serial_num
			locate
			usluga 
			rem 
			
			date_beg 
			date_end 
			
			
			pfyear
			pfmonth
			pdate_input
			pdata
			
			
			tfyear
			tfmonth
			tdate_input
			tdata
			
			cur_year
			cur_period
		*/
		
		this.id = s.substring(0,s.indexOf("|")).trim();
		// Each step takes the text before the next "|" and then drops it along with the separator.
		// If the line has too few separators, indexOf returns -1 and substring throws, and nothing
		// here catches that.
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.serial_num = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.locate = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.usluga = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();

		this.rem = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();

		this.date_beg = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();

		this.date_end = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();

		
		this.pfyear = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.pfmonth = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.pdate_input = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.pdata = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();

		
		this.tfyear = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.tfmonth = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.tdate_input = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		this.tdata = s.substring(0,s.indexOf("|")).trim();
		s = s.substring(s.indexOf("|")+1).trim();
		
		// The last field has no trailing "|", so cur_year is cut off before the final separator
		// and cur_period is everything after it.
		this.cur_year = s.substring(0,s.indexOf("|")).trim();
		
		this.cur_period = s.substring(s.indexOf("|")+1).trim();
		this.cur_period = this.cur_period.trim();
		
		fillData();
	}
	
	public static String uslugaName( String s ) {
		// The label is chosen by the first character only: 0, 1 and 2 get their own labels, and
		// anything else, including an empty string, falls back to the electricity label.
		String res="Эл/энергия";
		if(s.startsWith("0"))
		{
			res="ХВС";
		}	
		else if(s.startsWith("1"))
		{
			res="ГВС";
		}
		else if(s.startsWith("2"))
		{
			res="Отопление";
		}
		return res;
	}
	
	
	public boolean isDataCorrect(String s)
	{
		boolean res;
		double  s_data = dataDouble(s);
		
		double  p_data = dataDouble(pdata);
		
		int    deviation = 100;
		//если эл/энергия
		if(this.usluga.startsWith("3"))
		{
			deviation = 1000;
		}
		
		
		// Accepts p ≤ s ≤ p + deviation. With pdata 55.876 and deviation 100, 60 passes, 50 fails
		// for being lower, and 200 fails for being above 155.876.
		res = !(p_data > s_data) && !(s_data > (p_data+deviation));
		return res;
	}

	public boolean isDataCorrect2send(String s)
	{
		boolean res;
		double  s_data = dataDouble(s);
		
		double  p_data = dataDouble(pdata);
		
		int    deviation = 400;
		//если эл/энергия
		if(this.usluga.startsWith("3"))
		{
			deviation = 4000;
		}
		
		
		// This check is wider and two-sided: the reading may differ from pdata in either direction
		// by up to 400, or 4000 when usluga starts with 3. With pdata 55.876, a value of 0 passes
		// and 500 fails.
		res = !(p_data > (s_data+deviation)) && !(s_data > (p_data+deviation));
		return res;
	}


	public static double dataDouble(String s)
	{
		double res=0;
		try
		{	
			// Commas become dots, so values such as 55,876 parse. Text that is not a number yields
			// 0, and the checks then treat that as a real reading.
			res = Double.parseDouble(s.replace(",", "."));
		}catch(NumberFormatException ex){
		}
		return res;
	}
	
	private void fillData() {
		double  p_data = dataDouble(this.pdata);
		double  t_data = dataDouble(this.tdata);
		
		// If the latest reading is from the current period, both readings stay and are only
		// formatted to three decimals. Otherwise the latest reading becomes the previous one and
		// the current input date is cleared. String.format uses the default locale, so the decimal
		// separator may be a comma, which dataDouble accepts.
		if (tfmonth.equals(cur_period) ) {
			this.pdata = String.format("%.3f", p_data);
			this.tdata = String.format("%.3f", t_data);
		} else {
			this.pdate_input = this.tdate_input;
			this.pdata = String.format("%.3f", t_data);
			this.tdate_input = "";
		}
	}
	public void SendPU(String value)
	{
		
		if( !isDataCorrect2send(value) )
		{
			send_error = true;
			send_error_text = "Некорректное значение показаний";
		}
		else
		{
			// The value is appended without URL encoding, and getURLFile2String runs on the
			// caller's thread.
			String req_dataUK = appSettings.req_url+"set_pu_data";
			req_dataUK += settings.urlLogin();
			req_dataUK += "&id="+this.id.trim();
			req_dataUK += "&data="+value.trim();
			req_dataUK += "&src=i2";
			String get_data = settings.getURLFile2String(req_dataUK);
			
			// The server error is set as the default. An empty reply turns it into a transfer
			// error, and only a reply of exactly 1 after trimming clears it.
			send_error = true;
			send_error_text = "Ошибка обработки на сервере";
			if (get_data.isEmpty()) {
				send_error = true;
				send_error_text = "Ошибка передачи";
			} 
			if (get_data.trim().equals("1")) {
				send_error = false;
				send_error_text = "";
			}
		}
	}
}
