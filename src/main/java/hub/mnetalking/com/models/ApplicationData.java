/*
 * Builds, once per process, an in-memory tree of app data from the bundled asset "data.txt". Each
 * top-level JSON entry becomes an AppData with its cities, and each city carries its list of
 * CityInfo items. getInstance creates the one shared instance, and its constructor parses straight
 * away. getCityList then picks an entry by language, and getCityInfo goes one level further down.
 */
package hub.mnetalking.com.models;

import android.content.Context;
import android.util.Log;

import hub.mnetalking.com.helpers.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData {

    private List<AppData> appDataList;
    private Context context;
    /**
     * Set on the first getInstance call and kept from then on; the Context given on that call is
     * the one held, and Contexts passed later are ignored.
     */
    private static ApplicationData instance;

    public static ApplicationData getInstance(final Context context) {
        if(instance == null){
            instance = new ApplicationData(context);
        }
        return instance;
    }

    public ApplicationData(Context context){
        this.context = context;
        parseJsonData();
    }

    private void parseJsonData(){
        // A JSONException at any point stops parsing, but entries added before it stay, so
        // appDataList can be shorter than the JSON array.
        appDataList = new ArrayList<AppData>();
        try {
            JSONArray appDataArr = new JSONArray(StringHelper.loadJSONFromAsset(context, "data.txt"));
            //iterate through json array
            for(int i = 0; i< appDataArr.length(); i++){
                //get app data item object
                JSONObject appDataObject = appDataArr.getJSONObject(i);
                //create app data item
                AppData appDataItem = new AppData(appDataObject.getString("lang"),appDataObject.getString("name") );
                //get cities array
                JSONArray citiesArr = appDataObject.getJSONArray("cities");
                List<City> cityList = new ArrayList<City>();
                //iterate through json array
                for(int j = 0; j<citiesArr.length(); j++){
                    //create new city object
                    City city = new City(citiesArr.getJSONObject(j).getString("name"), citiesArr.getJSONObject(j).getString("short_name"), citiesArr.getJSONObject(j).getString("url"), citiesArr.getJSONObject(j).getString("version_url"), citiesArr.getJSONObject(j).getString("size"));
                    //get city info json array
                    JSONArray cityInfoArr = citiesArr.getJSONObject(j).getJSONArray("info");
                    List<CityInfo> cityInfoList = new ArrayList<CityInfo>();
                    //iterate trough json city info array
                    for(int k = 0; k<cityInfoArr.length(); k++){
                        // optString lets a missing title, description or image pass without
                        // throwing, whereas the getString reads for each city throw and end the
                        // whole parse.
                        cityInfoList.add(new CityInfo(cityInfoArr.getJSONObject(k).optString("title"),cityInfoArr.getJSONObject(k).optString("description"), cityInfoArr.getJSONObject(k).optString("image") ));
                    }
                    city.setInfo(cityInfoList);
                    cityList.add(city);
                }
                appDataItem.setCities(cityList);
                Log.e("test", "loaded appDataItem");
                appDataList.add(appDataItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<City> getCityList(String lang) {
        Log.e("test", "getCityList:" + lang);
        // The language picks an entry by its position in data.txt: "en" in any case gives the
        // first, "ru" the third, and every other value the second, so the asset must keep that
        // order.
        if (lang.equalsIgnoreCase("en")) {
            return appDataList.get(0).getCities();
        } else if(lang.equalsIgnoreCase("ru")){
            return appDataList.get(2).getCities();
        } else {
            return appDataList.get(1).getCities();
        }
    }

    /**
     * The info of the city at position in getCityList(lang).
     */
    public List<CityInfo> getCityInfo(String lang, int position){
        // Throws IndexOutOfBoundsException when position is past the end of that language's city
        // list.
        return getCityList(lang).get(position).getInfo();
    }
}
