/*
 * Shows tide tables for ports on a single screen. onCreate starts a background download through
 * SincronizadorMareas.sincronizar. Back on the UI thread, the result is sorted by port name, kept
 * in mareas, and its port names fill a spinner. Picking a port rebuilds a table with a header row
 * and one row per Estado, finding the Marea by name through getMarea. A null result means the
 * download or its parsing threw, and then only a toast is shown.
 */
package com.brinozo.mareasdegalicia;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public class MareasdeGaliciaActivity extends Activity
{
	/**
	 * Set when the download ends, and null before that or after a failure. getMarea reads it from
	 * the spinner listener.
	 */
	List<Marea> mareas;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The download runs off the UI thread, where Android refuses network calls; the screen
		// fills once it ends.
		new AsyncTask<Void, Void, List<Marea>>() {

			@Override
			protected List<Marea> doInBackground(Void... nada) {
				return SincronizadorMareas.sincronizar();
			}

			@Override
			protected void onPostExecute(List<Marea> resultado) {
				// onPostExecute runs on the UI thread, so the views can be changed here.
				mareas = resultado;
				if (mareas != null) {
					Collections.sort(mareas);
			
					String textoMareas = "";
					// portos[i] is the port name of the i-th Marea after sorting, so spinner
					// positions follow the sorted order.
					String[] portos = new String[mareas.size()];
					int i = 0;
					for(Marea marea : mareas) {
						portos[i++] = marea.getPorto();
						textoMareas += marea.toString() + "\n\n";
					}
			
					final TableLayout tableMareas = (TableLayout)findViewById(R.id.textoMareas);
					// Shared by every row the listener builds, both the header row and the data
					// rows.
					final TableRow.LayoutParams params = new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);
			
					Spinner spinnerPortos = (Spinner)findViewById(R.id.spinnerPorto);
					ArrayAdapter<String> adaptador = new ArrayAdapter<String>(MareasdeGaliciaActivity.this, 
							android.R.layout.simple_spinner_item, portos);
					adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerPortos.setAdapter(adaptador);
					// The spinner also reports its first selection once the adapter is set, so the
					// first port's table appears without a tap.
					spinnerPortos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView parent, View selectedItemView, int position,
								long id) {
							// Clearing first stops rows from the previously chosen port from
							// piling up above the new ones.
							tableMareas.removeAllViews();

							TableRow titulo = new TableRow(parent.getContext());
							titulo.setLayoutParams(params);
					
							TextView titulotipo = new TextView(parent.getContext());
							// The header's first cell shows the chosen port's forecast date
							// instead of a column title.
							titulotipo.setText(getMarea((String)parent.getItemAtPosition(position)).getData());
							titulotipo.setPadding(20, 20, 0, 20);
							titulotipo.setGravity(Gravity.LEFT);
							titulotipo.setTextColor(Color.BLACK);
							titulo.addView(titulotipo);
					
							TextView titulohora = new TextView(parent.getContext());
							titulohora.setText("Hora");
							titulohora.setPadding(20, 20, 0, 20);
							titulohora.setGravity(Gravity.CENTER);
							titulohora.setTextColor(Color.BLACK);
							titulo.addView(titulohora);

							TextView titulocota = new TextView(parent.getContext());
							titulocota.setText("Altura");
							titulocota.setPadding(20, 20, 0, 20);
							titulocota.setGravity(Gravity.RIGHT);
							titulocota.setTextColor(Color.BLACK);
							titulo.addView(titulocota);

							tableMareas.addView(titulo);
							// Looks the Marea up again by the selected name. If two ports share a
							// name, the first one in sorted order wins, because Collections.sort
							// is stable.
							for(Estado estado : getMarea((String)parent.getItemAtPosition(position)).getEstados()) {
								TableRow tr = new TableRow(parent.getContext());
								tr.setLayoutParams(params);
						
								TextView tipo = new TextView(parent.getContext());
								tipo.setText(estado.getTipo() );
								tipo.setLayoutParams(params);
								tipo.setGravity(Gravity.LEFT);
								tipo.setTextColor(Color.BLACK);
								tr.addView(tipo);
						
								TextView hora = new TextView(parent.getContext());
								hora.setText(estado.getHora() );
								hora.setGravity(Gravity.CENTER);
								hora.setTextColor(Color.BLACK);
								tr.addView(hora);

								TextView altura = new TextView(parent.getContext());
								// Heights arrive as comma-decimal text and are shown as they are
								// with a unit, for example "3,87 m.".
								altura.setText(estado.getAltura() + " m.");
								altura.setGravity(Gravity.RIGHT);
								altura.setTextColor(Color.BLACK);
								tr.addView(altura);

								tableMareas.addView(tr);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}
						});
					spinnerPortos.invalidate();
					tableMareas.invalidate();
				} else {
					// Reached when sincronizar returned null. The spinner and the table stay
					// empty.
					Toast.makeText(MareasdeGaliciaActivity.this,
							             "Non se poden amosar as mareas, houbo un erro na conexi\u00f3n co servidor. T\u00e9nteo de novo m\u00e1is tarde",
							             Toast.LENGTH_LONG).show();
			
				}
			}
		}.execute();

		
	}
	
	/**
	 * Searches mareas in order for an exact port-name match. It returns null when nothing matches
	 * or before the download has ended.
	 */
	private Marea getMarea(String porto) {
		if (mareas != null) {
			for(Marea marea : mareas) {
				if (marea.getPorto().equals(porto)) {
					return marea;
				}
			}
		}
		return null;
	}
}
