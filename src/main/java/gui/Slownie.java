/*
 * Spells a money amount out in Polish words, as złoty followed by grosze. Each public entry point
 * ends in slownie(long), which takes the amount in grosze and splits it into whole złoty and
 * remaining grosze. Each part is spelled by of_ConvertNumber2Words and followed by the unit form
 * that of_GetEnd picks. Words carry trailing separators, and the joined result is trimmed.
 */
package gui;

import java.math.BigDecimal;

public class Slownie
{
	private static String s1TO9[] =
	{ "jeden", "dwa", "trzy", "cztery", "pi\u0119\u0107", "sze\u015b\u0107", "siedem", "osiem", "dziewi\u0119\u0107" };
	private static String s11TO19[] =
	{ "jedena\u015bcie", "dwana\u015bcie", "trzyna\u015bcie", "czterna\u015bcie", "pi\u0119tna\u015bcie", "szesna\u015bcie", "siedemna\u015bcie", "osiemna\u015bcie", "dziewi\u0119tna\u015bcie" };
	private static String s10TO90[] =
	{ "dziesi\u0119\u0107", "dwadzie\u015bcia", "trzydzie\u015bci", "czterdzie\u015bci", "pi\u0119\u0107dziesi\u0105t", "sze\u015b\u0107dziesi\u0105t", "siedemdziesi\u0105t", "osiemdziesi\u0105t", "dziewi\u0119\u0107dziesi\u0105t" };
	private static String s100TO900[] =
	{ "sto", "dwie\u015bcie", "trzysta", "czterysta", "pi\u0119\u0107set", "sze\u015b\u0107set", "siedemset", "osiemset", "dziewi\u0119\u0107set" };
	private static String s10to3[] =
	{ "", "tysi\u0105c", "tysi\u0105ce", "tysi\u0119cy" };
	private static String s10to6[] =
	{ "", "milion", "miliony", "milion\u00f3w" };
	private static String sZl[] =
	{ "z\u0142otych", "z\u0142oty", "z\u0142ote", "z\u0142otych" };
	private static String sGr[] =
	{ "groszy", "grosz", "grosze", "groszy" };
	private static String SEPERATOR = " ";
	private static String ZERO = "zero";

	/**
	 * Takes i as 1-based, so any i outside 1..9, including a zero digit, adds nothing.
	 */
	private static String of_GetElement(String[] source, int i)
	{
		String str = "";
		if (i >= 1 && i <= 9)
		{
			if (source[i - 1].charAt(0) != '\0')
			{
				str = source[i - 1];
				str = str + SEPERATOR;
			}
			else
				str = source[i - 1];
		}
		return str;
	}

	private static String of_Get0To999(int i)
	{
		String str = "";
		if (i != 0)
		{
			str = of_GetElement(s100TO900, i / 100);
			// Endings 11 to 19 have their own words; for example, 215 gives the hundreds word for
			// 2 plus the teen word at index 5.
			if (i % 100 >= 11 && i % 100 <= 19)
				str = str + of_GetElement(s11TO19, i % 100 - 10);
			else
			{
				str = str + of_GetElement(s10TO90, (i % 100) / 10);
				str = str + of_GetElement(s1TO9, i % 10);
			}
		}
		return str;
	}

	// Picks the grammatical form: 1 = zero, 2 = singular, 3 = few (2-4), 4 = many
	private static String of_GetEnd(String[] source, long i)
	{
		if (i == 0)
			return of_GetElement(source, 1);
		if (i == 1)
			return of_GetElement(source, 2);

		if ((i == 2) || (i == 3) || (i == 4))
			return of_GetElement(source, 3);
		if ((i == 11) || (i == 12) || (i == 13) || (i == 14) || (i == 15) || (i == 16) || (i == 17) || (i == 18) || (i == 19))
			return of_GetElement(source, 4);

		// Past the small cases the last two digits decide: 112 ends in a teen and takes form 4,
		// while 122 ends in 2 and takes form 3.
		int ii = (int) (i % 100L);
		if ((ii == 11) || (ii == 12) || (ii == 13) || (ii == 14) || (ii == 15) || (ii == 16) || (ii == 17) || (ii == 18) || (ii == 19))
			return of_GetElement(source, 4);

		ii = (int) (i % 10);
		if ((ii == 2) || (ii == 3) || (ii == 4))
			return of_GetElement(source, 3);
		else
			return of_GetElement(source, 4);
	}

	private static String of_ConvertNumber2Words(long i)
	{
		String str = "";
		if (i != 0)
		{
			// Splits the number into millions, thousands and the last three digits; for example,
			// 1234 gives the thousands group 1 with its form 2 word, then 234. Scale words are
			// fetched only for positive groups, so the empty first entries are never read.
			int j = (int) (i / 1000000L);
			if (j > 0)
			{
				str = str + of_Get0To999(j);
				str = str + of_GetEnd(s10to6, j);
			}
			j = (int) (i % 1000000L / 1000L);
			if (j > 0)
			{
				str = str + of_Get0To999(j);
				str = str + of_GetEnd(s10to3, j);
			}
			j = (int) (i % 1000L);
			if (j > 0)
				str = str + of_Get0To999(j);
		}
		else
		{
			str = ZERO;
			str = str + SEPERATOR;
		}
		return str;
	}

	public static String slownie(BigDecimal ii)
	{
		// Converts to grosze; longValue drops any fraction below a grosz, so 12.345 becomes 1234.
		ii = ii.multiply(new BigDecimal(100));
		return slownie(ii.longValue());
	}
	public static String slownie(String s)
	{
		BigDecimal bd = new BigDecimal(0);
		try 
		{
			// Accepts a comma as the decimal mark; text that fails to parse, or null, leaves the
			// amount at zero.
			bd = new BigDecimal(s.replace(',','.'));
		}
		catch(Exception ex)
		{
		}
    return slownie(bd);
	}
	
  public static String slownie(long i)
  {
		long zloty = i / 100;
		long grosze = i % 100;
		String str = of_ConvertNumber2Words(zloty);
		str = str + of_GetEnd(sZl, zloty);
		// A whole amount still spells its grosze, so 5.00 gives five with złoty form 4, then
		// "zero" with grosze form 1.
		str = str + of_ConvertNumber2Words(grosze);
		str = str + of_GetEnd(sGr, grosze);
	
		str = str.trim();
		return str;
  }

}
