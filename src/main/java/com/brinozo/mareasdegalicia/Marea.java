/*
 * Holds one port's tide forecast: the port name, the date text and a mutable list of Estado
 * entries. It can be printed as a text block and is ordered by port name.
 */
package com.brinozo.mareasdegalicia;

import java.util.ArrayList;
import java.util.List;

public class Marea implements Comparable<Marea> {
	
	private String porto;
	private String data;
	private List<Estado> estados = new ArrayList<Estado>();
	
	public String getPorto() {
		return porto;
	}
	public void setPorto(String porto) {
		this.porto = porto;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public List<Estado> getEstados() {
		return estados;
	}
	public void setEstados(List<Estado> estados) {
		this.estados = estados;
	}
	
	/**
	 * Writes a header with the port and date, then one line per Estado, using that class's own
	 * toString.
	 */
	public String toString() {
		String result = "Mareas de " + porto + "\n\n";
		result += "Data: " + data + "\n\n";
		for(Estado estado : estados) {
			result += estado + "\n";
		}
		return result;
	}
	
	@Override
	public int compareTo(Marea another) {
		return this.porto.compareTo(another.getPorto());
	}

}
