/*
 * Keeps every saved hearing profile in a map from uuid to Profile. The map is filled at
 * construction from the .ag.txt files in the app storage directory and mirrored back to disk on
 * each save and delete. Callers receive clones, so stored profiles change only through saveProfile
 * and deleteProfile, which also set a value on the changes LiveData. Name checks keep names
 * distinct before a save. Each file has an L section and an R section of frequency=level[=second
 * value] lines, then an S section of uuid, name, image number, creation time and age.
 */
package app.hearing;

import androidx.lifecycle.MutableLiveData;

import util.AppStorage;
import util.AudiogramConstants;
import util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 청력 프로파일을 관리하는 싱글톤 클래스
 *
 * 프로파일의 저장, 로드, 삭제, 이름 중복 검사 등을 담당합니다.
 * 인스턴스 생성 시 디스크에서 프로파일을 로드합니다.
 */
public class ProfileManager {
    /**
     * Built eagerly when the class is initialized, which reads all profile files and calls
     * LiveData.setValue. setValue must run on the main thread, so the first use of this class, and
     * every save and delete, belong there.
     */
    private static ProfileManager instance = new ProfileManager();

    /**
     * Holds the manager's own copies; getters return clones and saveProfile stores a clone.
     */
    private HashMap profiles;  // uuid -> Profile
    private MutableLiveData changes;       // 변경 알림용

    /**
     * 프라이빗 생성자 - 싱글톤
     */
    private ProfileManager() {
        profiles = new HashMap();
        changes = new MutableLiveData();

        // setValue(0) is called here once and again after every save and delete.
        changes.setValue(0);

        loadAllProfiles();
    }

    /**
     * 싱글톤 인스턴스 반환
     */
    public static ProfileManager getInstance() {
        return instance;
    }

    /**
     * 저장된 모든 프로파일 로드
     */
    private void loadAllProfiles() {
        File dir = new File(AppStorage.getDirectory());
        File[] listOfFiles = dir.listFiles();

        // listFiles returns null when the directory is missing or unreadable, which leaves the map
        // empty.
        if (listOfFiles == null) {
            return;
        }

        for (File curFile : listOfFiles) {
            // Only regular files ending in .ag.txt are read; other entries in the directory are
            // ignored.
            if (curFile.isDirectory() || !curFile.getName().endsWith(".ag.txt")) {
                continue;
            }

            try {
                Profile model = readProfileFile(curFile);

                if (model != null) {
                    profiles.put(model.getUuid(), model);
                    Logger.log("ProfileManager", "loadAllProfiles", true);
                    Profile.printProfile(model, true);
                }
            } catch (IOException | RuntimeException e) {
                // A file that can't be read or parsed is skipped; the others still load.
                e.printStackTrace();
            }
        }
    }

    /**
     * 프로파일 파일 읽기
     */
    private Profile readProfileFile(File file) throws IOException {
        Profile.ProfileFileData dataToRead = new Profile.ProfileFileData();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        // state picks the section the next data line belongs to: 1 is left, 2 is right, 3 is
        // summary. It starts at 1, so lines before any marker count as left levels.
        int state = 1;
        int indexL = 0;
        int indexR = 0;
        int countS = 1;

        try {
            while ((line = br.readLine()) != null) {
                if (line.equals("L")) {
                    state = 1;
                    continue;
                }
                if (line.equals("R")) {
                    state = 2;
                    continue;
                }
                if (line.equals("S")) {
                    state = 3;
                    continue;
                }

                switch (state) {
                    case 1:  // Left
                        String[] parts = line.split("=");
                        // parts[0] is the frequency and is not read back; parts[1] is the level,
                        // parsed after a non-ASCII minus sign is turned into '-'. A line such as
                        // 1000.000000=-5.000000=2.000000 also sets the second value and the
                        // dectone flag. More lines than frequencies overflow the array and throw,
                        // which loadAllProfiles catches.
                        dataToRead.leftLevels[indexL] = Double.parseDouble(parts[1].replaceAll("−", "-"));
                        if (parts.length == 3) {
                            dataToRead.leftDectoneValues[indexL] = Double.parseDouble(parts[2].replaceAll("−", "-"));
                            dataToRead.dectoneFlag = true;
                        }
                        indexL++;
                        break;

                    case 2:  // Right
                        String[] parts2 = line.split("=");
                        dataToRead.rightLevels[indexR] = Double.parseDouble(parts2[1].replaceAll("−", "-"));
                        if (parts2.length == 3) {
                            dataToRead.rightDectoneValues[indexR] = Double.parseDouble(parts2[2].replaceAll("−", "-"));
                            dataToRead.dectoneFlag = true;
                        }
                        indexR++;
                        break;

                    case 3:  // Summary
                        // countS counts summary lines in the order saveProfileToDisk writes them:
                        // uuid, name, image number, creation time, age. Later lines are ignored,
                        // and a non-numeric number line throws NumberFormatException.
                        if (countS == 1) {
                            dataToRead.fileUuid = line;
                        } else if (countS == 2) {
                            dataToRead.name = line;
                        } else if (countS == 3) {
                            dataToRead.imageNumber = Integer.valueOf(line);
                        } else if (countS == 4) {
                            dataToRead.fileDateCreated = Long.valueOf(line);
                        } else if (countS == 5) {
                            dataToRead.fileAge = Integer.valueOf(line);
                        }
                        countS++;
                        break;

                    default:
                        break;
                }
            }
        } finally {
            br.close();
        }

        // 테스트된 귀 감지
        if (indexL == AudiogramConstants.frequencies.length && indexR == AudiogramConstants.frequencies.length) {
            // An ear counts as tested only when its section held exactly one line per frequency;
            // if neither section is complete the file yields null and is skipped.
            dataToRead.testedEars = Profile.TestedEars.BOTH;
        } else if (indexL == AudiogramConstants.frequencies.length) {
            dataToRead.testedEars = Profile.TestedEars.ONLY_LEFT;
        } else if (indexR == AudiogramConstants.frequencies.length) {
            dataToRead.testedEars = Profile.TestedEars.ONLY_RIGHT;
        } else {
            // 로드 실패
            return null;
        }

        return Profile.fromFileData(dataToRead);
    }

    /**
     * 프로파일을 디스크에 저장
     */
    private void saveProfileToDisk(Profile model) throws FileNotFoundException, UnsupportedEncodingException {
        Logger.log("ProfileManager", "saveProfileToDisk", true);
        Profile.printProfile(model, true);

        if (model == null) {
            throw new NullPointerException("profile = null");
        }

        // The file name is the uuid, so saving the same profile again overwrites its earlier file.
        PrintWriter writer = new PrintWriter(
                AppStorage.getDirectory() + "/" + model.getUuid() + ".ag.txt",
                "UTF-8"
        );

        String line;

        writer.println("L");
        // Both markers are always written, even for an untested ear, leaving that section empty so
        // the reader counts zero lines for it.
        if (model.getTestedEars() != Profile.TestedEars.ONLY_RIGHT) {
            for (int i = 0; i < AudiogramConstants.frequencies.length; i++) {
                // When dectone is set, the second array of each tested ear must be present, or the
                // get call throws NullPointerException.
                if (model.isDectone()) {
                    line = String.format("%.06f=%.06f=%.06f",
                            AudiogramConstants.frequencies[i],
                            model.getLeftLevels()[i],
                            model.getLeftDectone()[i]);
                } else {
                    line = String.format("%.06f=%.06f",
                            AudiogramConstants.frequencies[i],
                            model.getLeftLevels()[i]);
                }
                // String.format uses the default locale, which may print a decimal comma.
                // Replacing commas keeps the value readable by Double.parseDouble, so
                // 1000,000000=20,000000 becomes 1000.000000=20.000000.
                writer.println(line.replace(",", "."));
            }
        }

        writer.println("R");
        if (model.getTestedEars() != Profile.TestedEars.ONLY_LEFT) {
            for (int i = 0; i < AudiogramConstants.frequencies.length; i++) {
                if (model.isDectone()) {
                    line = String.format("%.06f=%.06f=%.06f",
                            AudiogramConstants.frequencies[i],
                            model.getRightLevels()[i],
                            model.getRightDectone()[i]);
                } else {
                    line = String.format("%.06f=%.06f",
                            AudiogramConstants.frequencies[i],
                            model.getRightLevels()[i]);
                }
                writer.println(line.replace(",", "."));
            }
        }

        writer.println("S");
        writer.println(model.getUuid());
        writer.println(model.getName());
        writer.println(model.getImageNumber());
        writer.println(model.getDateCreated());
        writer.println(model.getAge());

        writer.close();
    }

    /**
     * 프로파일 이름 중복 검사
     *
     * @return true: 유일한 이름, false: 중복되었거나 이름이 비어 있음
     */
    public boolean isProfileUnique(Profile model) {
        if (model.getName() == null || model.getName().length() == 0) {
            return false;
        }

        for (Profile m : (Collection<Profile>) profiles.values()) {
            // Skipping the same uuid lets an existing profile be saved again under its own name.
            if (m.getUuid().equals(model.getUuid())) {
                continue;  // 자신과 비교하지 않음
            }
            if (m.getName().equals(model.getName())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 이름 사용 가능 여부 확인
     *
     * @return true: 사용 가능, false: 사용 불가능
     */
    public boolean isNameAvailable(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }

        // Unlike isProfileUnique, there is no uuid to exclude, so a name held by any stored
        // profile is unavailable.
        for (Profile m : (Collection<Profile>) profiles.values()) {
            if (m.getName().equals(name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 유니크한 이름 생성 (기본 이름 뒤에 숫자를 붙임)
     *
     * @param name 기본 이름
     * @return 중복되지 않는 이름
     */
    public String generateUniqueName(String name) {
        // Always appends a number, starting at 1: with Test1 and Test2 taken, base Test yields
        // Test3. The bare base name is never returned.
        int nameIndex = 1;
        String unique = name + nameIndex;

        while (!isNameAvailable(unique)) {
            nameIndex++;
            unique = name + nameIndex;
        }

        return unique;
    }

    /**
     * UUID로 프로파일 가져오기 (복제본 반환)
     */
    public Profile getProfile(String uuid) {
        // The uuid must be in the map; an unknown one makes get return null and the clone call
        // throw NullPointerException.
        return ((Profile) profiles.get(uuid)).clone();
    }

    /**
     * 모든 프로파일 가져오기 (날짜순 정렬, 복제본 반환)
     */
    public List getAllProfiles() {
        ArrayList models = new ArrayList();

        for (Profile m : (Collection<Profile>) profiles.values()) {
            models.add(m.clone());
        }

        // Sorted with Profile.compareTo, so the newest creation date comes first.
        Collections.sort(models);

        return models;
    }

    /**
     * 프로파일 저장
     *
     * @param model 저장할 프로파일
     * @return 저장 성공 여부
     * @throws IllegalArgumentException 이름이 중복된 경우
     */
    public boolean saveProfile(Profile model) {
        if (!isProfileUnique(model)) {
            throw new IllegalArgumentException("Profile with same name");
        }

        // The map and the change signal are updated before the disk write, so a failed write
        // returns false while the profile stays in memory.
        profiles.put(model.getUuid(), model.clone());

        changes.setValue(0);
        try {
            saveProfileToDisk(model);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 프로파일 삭제
     *
     * @param uuid 삭제할 프로파일 UUID
     * @return 삭제 성공 여부
     */
    public boolean deleteProfile(String uuid) {
        // The map entry and the signal are updated whatever happens to the file; true means the
        // file existed and was deleted.
        profiles.remove(uuid);
        changes.setValue(0);
        File file = new File(AppStorage.getDirectory() + "/" + uuid + ".ag.txt");
        return file.exists() && file.delete();
    }
}
