/*
 * Holds heat-safety advice in two static catalogues and hands it out in three ways. The first
 * catalogue has six topic groups, coded TC01 to TC06, in which each tip carries text and a photo
 * file name; callers receive the whole list, or one group found by code, wrapped in an
 * already-completed bolts Task. The second catalogue has three daily sets keyed MODERATE, HOT and
 * VERY_HOT, and these are returned directly after being shuffled. All fields are static and are
 * filled once at class load, so the methods can be called in any order. Both lookups reject a null
 * code first and throw IllegalStateException for a code they do not know.
 */
package ca.valvinor.heathealth.services;

import bolts.Task;

import ca.valvinor.heathealth.domain.Tip;
import ca.valvinor.heathealth.domain.TipGroup;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves heat-safety tips from two fixed catalogues held in static fields. Every instance reads
 * and, through getRandomDailyTips, reorders the same lists, so creating a new TipService never
 * gives a fresh copy.
 */
public class TipService {
    /**
     * The six topic groups, kept in declaration order, so callers see TC01 first and TC06 last.
     * The outer list is an ArrayList built from Arrays.asList, so the list itself can grow or
     * shrink. Each group's tips are passed as a plain Arrays.asList, which is fixed in size but
     * allows elements to be replaced. Group codes must stay distinct because getTipsForCategory
     * returns the first match. Photo file names repeat across groups: TipPhoto_009.jpg appears in
     * five of the six groups. A file name therefore identifies an image, not a single tip.
     */
    private final static List<TipGroup> _TipGroups = new ArrayList<>(Arrays.asList(
            new TipGroup("TC01", "Going to work/school", Arrays.asList(
                    new Tip("If you\u2019re biking in extreme heat, drink plenty of water, dress cool, and stick to shaded, low-traffic streets where possible.", "TipPhoto_001.jpg"),
                    new Tip("If you're walking or biking, choose level, shaded, low-traffic routes where possible.  Slow your pace to avoid overexertion and dehydration.", "TipPhoto_002.jpg"),
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, and those who work outside.", "TipPhoto_055.jpg"),
                    new Tip("Watch for signs of heat illness. Move to a cool place and drink water if you feel dizzy, nauseous, have headache, are extremely thirsty or have rapid breathing or heartbeat.", "TipPhoto_070.jpg"),
                    new Tip("Limit sun exposure, which can heat your body and cause sunburn when walking or cycling to work or school. Bring water, wear loose clothing and sunscreen that is SPF15 or higher.", "TipPhoto_068.jpg"),
                    new Tip("If walking or biking, lighten your backpack or purse to avoid overexertion and dehydration.", "TipPhoto_006.jpg"),
                    new Tip("Before heading out to work or school check the Air Quality Health Index (AQHI) in your area.", "TipPhoto_009.jpg"),
                    new Tip("If biking, keep tires properly inflated, gears adjusted and chain greased to make your ride easier.", "TipPhoto_032.jpg"),
                    new Tip("Heat and air pollution usually go hand in hand.  Leave the car at home, carpool, walk, bike or use public transit instead.", "TipPhoto_033.jpg"),
                    new Tip("Regular vehicle maintenance will improve fuel effiency and reduce air pollution. Keep tires properly inflated and the engine tuned.", "TipPhoto_027.jpg"),
                    new Tip("If you normally drive, consider carpooling, working from home or using public transit to reduce air pollution.", "TipPhoto_028.jpg"),
                    new Tip("Don\u2019t idle your engine - it wastes gas and creates air pollution.", "TipPhoto_029.jpg")
            )),
            new TipGroup("TC02", "Exercising", Arrays.asList(
                    new Tip("Watch for signs of heat illness. Move to a cool place and drink water if you feel dizzy, nauseous, have a headache, are extremely thirsty or have rapid breathing or heartbeat. Heat stroke is a medical emergency! Call 911 if you or someone you're with has a high body temperature, loses consciousness or seems confused.", "TipPhoto_065.jpg"),
                    new Tip("Drink plenty of water before, during and after being physically active.", "TipPhoto_059.jpg"),
                    new Tip("Wear light-coloured, loose-fitting clothing made of breathable fabric.", "TipPhoto_071.jpg"),
                    new Tip("If you can, reschedule strenuous outdoor activity to a cooler part of the day or another day.", "TipPhoto_009_temp.jpg"),
                    new Tip("If you can, exercise in an air-conditioned place, or a shaded outdoor area away from traffic.", "TipPhoto_036.jpg"),
                    new Tip("Be realistic during extreme heat - take more breaks and try not to expect your usual performance. Allow your body more time to recover and remember to drink water. ", "TipPhoto_010.jpg"),
                    new Tip("Take extra water breaks during extreme heat, and move into shade to let your body cool off.", "TipPhoto_026.jpg"),
                    new Tip("Avoid sun exposure, which can heat your body and cause sunburn. Wear a wide-brimmed hat, loose clothing and sunscreen that is SPF15 or higher.", "TipPhoto_020.jpg"),
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, those who work outside, the homeless and low-income earners.", "TipPhoto_050.jpg"),
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area, if available - seniors, kids and those with chronic illness or on certain medications can be more sensitive to air pollution, which tends to be at higher levels during extreme heat.", "TipPhoto_009.jpg")
            )),
            new TipGroup("TC03", "Spending time indoors", Arrays.asList(
                    new Tip("If you have an air-conditioner, make sure it works properly before the hot weather starts.", "TipPhoto_011.jpg"),
                    new Tip("If you have an air conditioner with a thermostat, keep it set to the highest setting that is comfortable (between 22\u00b0C/72\u00b0F and 26\u00b0C/79\u00b0F), which will reduce your energy costs and provide needed relief.", "TipPhoto_012.jpg"),
                    new Tip("If you are using a window air conditioner, cool only one room where you can go for heat relief.", "TipPhoto_013.jpg"),
                    new Tip("Prepare meals that don't need to be cooked in your oven, since this can make your home hotter.", "TipPhoto_014.jpg"),
                    new Tip("Block the heat of the sun during the day with blinds, curtains or awnings.", "TipPhoto_015.jpg"),
                    new Tip("If safe, open your windows at night to let cooler air into your home.", "TipPhoto_016.jpg"),
                    new Tip("Fans won't cool you if the air inside is more than 34 degrees Celsius. You can cool the air by placing a bowl of ice in front of the fan.", "TipPhoto_062.jpg"),
                    new Tip("Use a fan in or next to a window to bring in cooler air from outside or blow warm air outside.  Don\u2019t blow the fan on yourself if the air inside is more than 34 degrees Celsius.", "TipPhoto_031.jpg"),
                    new Tip("If your home is hot, take cool showers or mist yourself with cool water.", "TipPhoto_064.jpg"),
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, those who work outside, the homeless and low-income earners.", "TipPhoto_049.jpg")
            )),
            new TipGroup("TC04", "Spending time outdoors", Arrays.asList(
                    new Tip("Watch for signs of heat illness. Move to a cool place and drink water if you feel dizzy, nauseous, have headache, are extremely thirsty or have rapid breathing or heartbeat.", "TipPhoto_053.jpg"),
                    new Tip("If you're walking your dog, make sure you and your dog drink lots of water and have time to rest. ", "TipPhoto_067.jpg"),
                    new Tip("Never leave people or pets in your care inside a parked vehicle or in direct sunlight. Even in the shade or with a window open, temperatures inside a vehicle can be twice as high as outdoors!", "TipPhoto_018.jpg"),
                    new Tip("Avoid sun exposure, which can heat your body and cause sunburn. Wear a wide-brimmed hat, loose clothing and sunscreen that is SPF15 or higher.", "TipPhoto_048.jpg"),
                    new Tip("If you are in an area where mosquitoes are active, protect yourself with insect repellent and follow the manufacturer's directions.", "TipPhoto_046.jpg"),
                    new Tip("Sunscreen and insect repellents can be safely used together. Apply the sunscreen first, then the insect repellent.", "TipPhoto_039.jpg"),
                    new Tip("If you can't avoid the sun, use a sunscreen that is SPF 15 or higher and follow the manufacturer's directions.\u00a0Remember, sunscreen will protect you from the sun's ultraviolet (UV) rays but not from the heat.", "TipPhoto_020.jpg"),
                    new Tip("It's cooler in the shade - avoid direct sun exposure when possible.", "TipPhoto_051.jpg"),
                    new Tip("Heading to the beach? Make sure it's safe to swim by checking posted water quality.", "TipPhoto_072.jpg"),
                    new Tip("Even pets can get sunburns on skin and paws!  Minimize walks on hot pavement and find shade for pets, especially those with thin, short fur or pink skin.", "TipPhoto_017.jpg"),
                    new Tip("Picnics are fun, but stay safe by keeping food in a cooler with a cold pack or ice, and where possible keep it in the shade with the lid closed.", "TipPhoto_022.jpg"),
                    new Tip("If you have a pet, watch for signs of heat stroke - rapid panting, lots of drooling, twitching muscles, vomiting and a dazed look.  Get them to shade and water, and call a vet.", "TipPhoto_041.jpg"),
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, those who work outside.", "TipPhoto_060.jpg"),
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area. ", "TipPhoto_009.jpg")
            )),
            new TipGroup("TC05", "Caring for kids", Arrays.asList(
                    new Tip("Never leave kids in your care inside a parked vehicle or in direct sunlight. Even in the shade or with a window open, temperatures inside a vehicle can be twice as high as outdoors!", "TipPhoto_021.jpg"),
                    new Tip("Keep foods safe! Pack lunches and snacks in insulated coolers with an ice pack, and avoid leaving them in the sun or warm places.", "TipPhoto_058.jpg"),
                    new Tip("Heading to the beach? Make sure it's safe to swim by checking posted water quality.", "TipPhoto_063.jpg"),
                    new Tip("If you can, reschedule strenuous outdoor activity to a cooler part of the day or another day.", "TipPhoto_052.jpg"),
                    new Tip("Make sure kids have plenty of water to drink and time to rest.  Protect with a wide-brimmed hat and sunscreen with at least SPF15.", "TipPhoto_024.jpg"),
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area. ", "TipPhoto_009.jpg"),
                    new Tip("Stay alert for signs of heat illness in kids. If you see signs of sleepiness, temper tantrums, dizziness, nausea or vomiting, headache, extreme thirst or decreased urination with unusually dark yellow urine, move the child to a cooler place and give lots of water. If the symptoms continue seek medical attention.", "TipPhoto_047.jpg"),
                    new Tip("Dehydration is dangerous. Give plenty of cool liquids to drink, especially water,\u00a0before your child feels thirsty.", "TipPhoto_034.jpg"),
                    new Tip("Keep kids cool by dressing them in light-coloured, loose-fitting, breathable clothing.", "TipPhoto_043.jpg"),
                    new Tip(" If you are in an area where mosquitoes are active, protect yourself with insect repellent and follow the manufacturer's directions." +
                            "" +
                            "Sunscreen and insect repellents can be safely used together. Apply the sunscreen first, then the insect repellent.", "TipPhoto_054.jpg"),
                    new Tip("Do not apply sunscreen to children less than 6 months old.  Keep them shaded with an umbrella and covered with wide-brimmed hat and light-coloured, loose-fitting, breathable clothing.", "TipPhoto_044.jpg"),
                    new Tip("If your home is hot, take a break with your child to tree-shaded area or an air conditioned place like a library, mall, pool, or recreation centre.", "TipPhoto_057.jpg"),
                    new Tip("If your home is hot, use a fan to cool your child but keep it a safe distance away.", "TipPhoto_011.jpg"),
                    new Tip("Check the temperature of your child's safety seat surface and safety belt buckles before restraining children in the car as skin can be severely burned.", "TipPhoto_037.jpg")
            )),
            new TipGroup("TC06", "Going to a PanAm or Parapan Am Games Event", Arrays.asList(
                    new Tip("Stay cool when standing in line or watching an event - bring water and protect yourself from the sun with a wide-brimmed hat, loose-fitting clothing and sunscreen that is SPF15 or higher.", "TipPhoto_005.jpg"),
                    new Tip("Watch for signs of heat illness. Call 911 is someone you're with has a high temperature, loses consciousness or seems confused. Move to a cool place and drink water if you feel dizzy, nauseous, have a headache, are extremely thirsty or have rapid breathing or heartbeat.", "TipPhoto_061.jpg"),
                    new Tip("Check the Air Quality Health Index (AQHI) in your area. ", "TipPhoto_009.jpg"),
                    new Tip("Leave the car at home to reduce stress and air pollution.  Take public transit, walk or cycle if possible.", "TipPhoto_066.jpg"),
                    new Tip("Bring lots of water - tap water is tested and clean and creates less waste than bottled water.", "TipPhoto_035.jpg"),
                    new Tip("Take a break from the heat by finding a shaded or air-conditioned place like a mall, library or recreation centre.", "TipPhoto_073.jpg"),
                    new Tip("If you are in an area where mosquitoes are active, protect yourself with insect repellent and follow the manufacturer's directions.", "TipPhoto_019.jpg")
    ))));

    /**
     * Uses double-brace initialisation: an anonymous HashMap subclass whose instance initializer
     * runs the three put calls once, when the class is loaded. Each key is also passed as that
     * TipGroup's code, and each title is empty. Lookups are exact and case-sensitive, so "hot"
     * does not match "HOT". HashMap iteration order is unspecified, but the code here only looks
     * entries up by key. Every daily tip uses the one-argument Tip constructor, so no photo file
     * name is supplied, unlike the topic groups above.
     */
    private final static Map<String, TipGroup> _DailyTipGroups = new HashMap<String, TipGroup>() {
        {
            // MODERATE holds 13 tips. It opens with the same AQHI text as HOT, and it repeats
            // several entries found in the other sets, such as the picnic and infant-sunscreen
            // advice. The sets share text but not Tip objects, because each entry is constructed
            // separately.
            put("MODERATE", new TipGroup("MODERATE", "", Arrays.asList(
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area, if available. Seniors, kids and those with chronic illness or on certain medications can be more sensitive to air pollution, which tends to be at higher levels during extreme heat."),
                    new Tip("Regular vehicle maintenance will improve fuel efficiency and reduce air pollution. Keep tires properly inflated and the engine tuned."),
                    new Tip("Riding your bike, walking or rollerblading to work is good for your health and keeps the air clean."),
                    new Tip("If you normally drive, consider carpooling, working from home or using public transit to reduce air pollution."),
                    new Tip("If you are in an area where mosquitoes are active, protect yourself with insect repellent and follow the manufacturer's directions."),
                    new Tip("Stay away from busy streets and highways when exercising to reduce exposure to traffic related pollution."),
                    new Tip("Never leave kids inside a parked vehicle or in direct sunlight. Even in the shade or with a window open, temperatures inside a vehicle can be twice as high as outdoors!"),
                    new Tip("Even nice days may poses health risks. People with respiratory or cardiovascular disease are more sensitive to air pollution because their illnesses increase its impact on their health."),
                    new Tip("If you can't avoid the sun, use a sunscreen that is SPF 15 or higher and follow the manufacturer's directions.\u00a0Remember, sunscreen will protect you from the sun's ultraviolet (UV) rays but not from the heat."),
                    new Tip("Do not apply sunscreen to children less than 6 months old.  Keep them shaded with an umbrella and covered with wide-brimmed hat and light-coloured, loose-fitting, breathable clothing."),
                    new Tip("Even in nice temperatures, avoid sun exposure, which can heat your body and cause sunburn. Wear a wide-brimmed hat, loose clothing and sunscreen that is SPF15 or higher."),
                    new Tip("Sunscreen and insect repellents can be safely used together. Apply the sunscreen first, then the insect repellent."),
                    new Tip("Picnics are fun, but stay safe by keeping food in a cooler with a cold pack or ice, and where possible keep it in the shade with the lid closed.")
            )));
            // HOT holds 27 tips, between the MODERATE and VERY_HOT sets in size. The whole list is
            // shuffled and returned on each request, so a caller receives all 27 entries, not a
            // sample.
            put("HOT", new TipGroup("HOT", "", Arrays.asList(
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area, if available. Seniors, kids and those with chronic illness or on certain medications can be more sensitive to air pollution, which tends to be at higher levels during extreme heat."),
                    new Tip("Avoid sun exposure, which can heat your body and cause sunburn. Wear loose clothing and sunscreen that is SPF15 or higher."),
                    new Tip("If walking or biking, lighten your backpack or purse to avoid overexertion and dehydration."),
                    new Tip("If you are using a window air conditioner, cool only one room where you can go for heat relief."),
                    new Tip("If you can, exercise in an air-conditioned place, or a shaded outdoor area away from traffic."),
                    new Tip("If you can't avoid the sun, use a sunscreen that is SPF 15 or higher and follow the manufacturer's directions.\u00a0Remember, sunscreen will protect you from the sun's ultraviolet (UV) rays but not from the heat."),
                    new Tip("If you are in an area where mosquitoes are active, protect yourself with insect repellent and follow the manufacturer's directions."),
                    new Tip("Watch for signs of heat illness. Move to a cool place and drink water if you feel dizzy, nauseous, have headache, are extremely thirsty or have rapid breathing or heartbeat."),
                    new Tip("If safe, open your windows at night to let cooler air into your home."),
                    new Tip("Sunscreen and insect repellents can be safely used together. Apply the sunscreen first, then the insect repellent."),
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, those who work outside, the homeless and low-income earners."),
                    new Tip("If you have a pet outside, watch for signs of heat stroke - rapid panting, lots of drooling, twitching muscles, vomiting and a dazed look.  Get them to shade and water, and call a vet."),
                    new Tip("Wear light-coloured, loose-fitting clothing made of breathable fabric."),
                    new Tip("Keep food safe.  Freeze non-carbonated drinks and use them as cold packs for snacks and lunches."),
                    new Tip("Avoid sun exposure, which can heat your body and cause sunburn. Wear a wide-brimmed hat, loose clothing and sunscreen that is SPF15 or higher."),
                    new Tip("Heading to the beach? Make sure it's safe to swim by checking posted water quality."),
                    new Tip("Make sure pets always have access to fresh water whether at home or on daily walks and outings."),
                    new Tip("Never leave people or pets  inside a parked vehicle or in direct sunlight.  Even in the shade or with a window open, temperatures inside a vehicle can be twice as high as outdoors!"),
                    new Tip("If you can, reschedule strenuous outdoor activity to a cooler part of the day or another day."),
                    new Tip("It's cooler in the shade - avoid direct sun exposure when possible."),
                    new Tip("Picnics are fun, but stay safe by keeping food in a cooler with a cold pack or ice, and where possible keep it in the shade with the lid closed."),
                    new Tip("Do not apply sunscreen to children less than 6 months old.  Keep them shaded with an umbrella and covered with wide-brimmed hat and light-coloured, loose-fitting, breathable clothing."),
                    new Tip("Heat stroke is a medical emergency! Call 911 if you or someone you're with has a high body temperature, loses consciousness or seems confused.  Seek shade and water if showing symptoms."),
                    new Tip("Leave the car at home to reduce stress and air pollution.  Take public transit, walk or cycle if possible."),
                    new Tip("Give kids lots of water and extra fruit and vegetables to help keep them hydrated."),
                    new Tip("Keep kids cool by dressing them in light-coloured, loose-fitting, breathable clothing."),
                    new Tip("Sunscreen and insect repellents can be safely used together. Apply the sunscreen first, then the insect repellent.")
            )));
            // Largest daily set, with 30 tips. These are the only three keys getRandomDailyTips
            // accepts.
            put("VERY_HOT", new TipGroup("VERY_HOT", "", Arrays.asList(
                    new Tip("Some people are more vulnerable to the effects of high heat and should seek cooler temperatures and watch carefully for signs of heat illness. This includes seniors, infants and young children, those with chronic conditions, and those who work outside."),
                    new Tip("If you\u2019re biking in extreme heat, drink plenty of water, dress cool, and stick to shaded, low-traffic streets where possible."),
                    new Tip("Before heading out, check the Air Quality Health Index (AQHI) in your area, if available. Seniors, kids and those with chronic illness or on certain medications can be more sensitive to air pollution, which tends to be at higher levels during extreme heat."),
                    new Tip("Fans won't cool you if the air inside is more than 34 degrees Celsius. You can cool the air by placing a bowl of ice in front of the fan."),
                    new Tip("If you're walking or biking, choose level, shaded, low-traffic routes where possible.  Slow your pace to avoid overexertion and dehydration."),
                    new Tip("Heat stroke is a medical emergency! Call 911 if you or someone you're with has a high body temperature, loses consciousness or seems confused."),
                    new Tip("Watch for signs of heat illness. Move to a cool place and drink water if you feel dizzy, nauseous, have headache, are extremely thirsty or have rapid breathing or heartbeat."),
                    new Tip("If you're walking a dog, make sure it can drink lots of water and have time to rest."),
                    new Tip("Use a fan in or next to a window to bring in cooler air from outside or blow warm air outside.  Don\u2019t blow the fan on yourself if the air inside is more than 34 degrees Celsius."),
                    new Tip("Check the temperature of your child's safety seat surface and safety belt buckles before restraining children in the car as skin can be severely burned."),
                    new Tip("Never leave kids in your care inside a parked vehicle or in direct sunlight. Even in the shade or with a window open, temperatures inside a vehicle can be twice as high as outdoors!"),
                    new Tip("If you have an air conditioner with a thermostat, keep it set to the highest setting that is comfortable (between 22\u00b0C/72\u00b0F and 26\u00b0C/79\u00b0F), which will reduce your energy costs and provide needed relief."),
                    new Tip("If you can, reschedule strenuous outdoor activity to a cooler part of the day or another day."),
                    new Tip("Heat and air pollution usually go hand in hand.  Leave the car at home, carpool, walk, bike or use public transit instead."),
                    new Tip("Even pets can get sunburns on skin and paws!  Minimize walks on hot pavement and find shade for pets with thin, short fur or pink skin."),
                    new Tip("Take extra care to stay cool today - bring water and protect yourself from the sun with a wide-brimmed hat, loose-fitting clothing and sunscreen that is SPF15 or higher."),
                    new Tip("Prepare meals that don't need to be cooked in your oven, since this can make your home hotter."),
                    new Tip("If you have a pet, watch for signs of heat stroke - rapid panting, lots of drooling, twitching muscles, vomiting and a dazed look.  Get them to shade and water, and call a vet."),
                    new Tip("Bring lots of water - tap water is tested and clean and creates less waste than bottled water."),
                    new Tip("During extreme heat - take more breaks and try not to expect your usual performance."),
                    new Tip("Drink plenty of water before, during and after being physically active."),
                    new Tip("Use this app to stay cool. Check the map for air-conditioned buildings, swimming pools, parks and other public places."),
                    new Tip("Block the heat of the sun during the day with blinds, curtains or awnings."),
                    new Tip("Stay alert for signs of heat illness in kids. If you see signs of sleepiness, temper tantrums, dizziness, nausea or vomiting, headache, extreme thirst or decreased urination with unusually dark yellow urine, move the child to a cooler place and give lots of water. If the symptoms continue seek medical attention. "),
                    new Tip("If your home is hot, take cool showers or mist yourself with cool water. Take air-conditioned breaks at a mall, library or community centre if possible."),
                    new Tip("Keep foods safe! Pack lunches and snacks in insulated coolers with an ice pack, and avoid leaving them in the sun or warm places."),
                    new Tip("Heading to the beach? Make sure it's safe to swim by checking posted water quality."),
                    new Tip("Fans can make you feel hotter if the air is not cool. Don't use a fan in a closed room unless you know the air temperature in that room is less than 34 degrees Celsius."),
                    new Tip("Make sure kids have plenty of water to drink and time to rest.  Protect with a wide-brimmed hat and sunscreen with at least SPF15."),
                    new Tip("If a chronic condition gets worse or you find it hard to breathe, you should avoid strenuous physical activity, rest and consult your health care provider.")
            )));
        }
    };

    private static final Random _Randomizer = new Random();

    /**
     * Returns the complete daily set for one of the three keys, freshly reordered, and does so
     * synchronously, unlike the two Task-returning methods below. The caller decides how many tips
     * to show from the front of the list. Because the order is random per call, showing the first
     * N entries gives a varied selection, e.g. three out of VERY_HOT's 30.
     */
    public List<Tip> getRandomDailyTips(String categoryCode) {
        // The null check runs before the map lookup. HashMap.containsKey accepts null and returns
        // false, so without this check a null would surface as the unknown-category error instead
        // of a null-argument one.
        Preconditions.shouldNotBeNull(categoryCode, "categoryCode");

        // Any key other than the three literal strings fails here, including an empty string or a
        // different letter case. The message embeds the rejected code so it shows up in logs.
        if (!_DailyTipGroups.containsKey(categoryCode))
            throw new IllegalStateException(String.format("Unknown daily tip category '%s'", categoryCode));

        // Shuffles the shared tip list in place
        TipGroup dailyTipGroup = _DailyTipGroups.get(categoryCode);
        // Collections.shuffle(List) uses the library's own default random source and permutes
        // every element in place through set calls. This works on the fixed-size Arrays.asList
        // lists because shuffling never adds or removes elements. The new order stays in place
        // until the next call for the same key.
        Collections.shuffle(dailyTipGroup.getTips());
        // The list returned is fetched again through getTips after the shuffle, so the caller
        // receives the same list object that was just reordered. A later call for the same key
        // therefore reorders the list an earlier caller may still hold.
        return dailyTipGroup.getTips();
    }

    /**
     * Gives callers the full topic catalogue of six groups, TC01 to TC06 in declaration order. No
     * background work is involved: the data is already in memory.
     */
    public Task<List<TipGroup>> getTipCategories() {
        // Task.forResult creates a task that is already complete, so continuations attached by the
        // caller can proceed at once. The result is the static ArrayList itself, so it is one
        // shared list object across all TipService instances and calls.
        return Task.forResult(_TipGroups);
    }

    /**
     * Finds one topic group by its code, such as "TC03" for indoor tips. An unknown code throws
     * from this method directly rather than producing a faulted Task, so callers must catch around
     * the call itself, not in a continuation.
     */
    public Task<TipGroup> getTipsForCategory(String categoryCode) {
        // getCode().equals(null) would simply be false for every group and fall through to the
        // not-found error. The explicit check reports a null argument separately from an unknown
        // code.
        Preconditions.shouldNotBeNull(categoryCode, "categoryCode");

        // null is the not-found sentinel, and it stays null unless the loop below finds an exact
        // code match.
        TipGroup requestedTipGroup = null;
        // A linear scan over the six groups, which is cheap at this size, and it follows
        // declaration order. With "TC04", for example, four comparisons are made before the loop
        // stops.
        for (TipGroup tipGroup : _TipGroups) {
            // The comparison is case-sensitive String.equals on the group's code, so "tc04" and "
            // TC04" do not match.
            if (tipGroup.getCode().equals(categoryCode)) {
                requestedTipGroup = tipGroup;
                // Stops at the first match. If two groups ever shared a code, only the one
                // declared earlier could be returned.
                break;
            }
        }

        // Reached with null after scanning all six groups without a match, for example for "TC07"
        // or an empty string.
        if (requestedTipGroup == null) {
            // IllegalStateException is thrown here, the same type used by getRandomDailyTips.
            // Callers can handle a bad code the same way in both lookups, although the messages
            // differ.
            throw new IllegalStateException(String.format("No tips found for category '%s'", categoryCode));
        }

        // The matched group is wrapped in an already-completed Task, matching getTipCategories, so
        // callers can chain continuations the same way for both.
        return  Task.forResult(requestedTipGroup);
    }
}
