[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/audio/live.wav
Title1=Radio 91890 Live (128k)
Length1=-1
Version=2
